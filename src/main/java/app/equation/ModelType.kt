/*
 * Names six model kinds as plain constants with no data or behaviour.
 */
package app.equation

enum class ModelType {
    POLYNOMIAL,
    POWER,
    AB_EXPONENTIAL,
    LOGARITHMIC,
    HYPERBOLIC,
    E_EXPONENTIAL,
}
