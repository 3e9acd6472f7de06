/*
 * Thin wrapper over a commons-math RealMatrix. Every operation builds a new Matrix from the
 * library result and leaves its operands as they were.
 */
package unnamed

import org.apache.commons.math3.linear.Array2DRowRealMatrix
import org.apache.commons.math3.linear.MatrixUtils
import org.apache.commons.math3.linear.RealMatrix
import kotlin.math.pow

class Matrix(val real: RealMatrix) {
    fun getColumn(index: Int): List<Double> = real.getColumn(index).toList()
}

/**
 * Reads the list row by row: element r * cols + c goes to row r, column c.
 */
fun List<Number>.toMatrix(cols: Int, rows: Int): Matrix =
    Matrix(Array2DRowRealMatrix(Array(rows) { r -> DoubleArray(cols) { c -> this[r * cols + c].toDouble() } }, false))

fun Matrix.transposed() = Matrix(real.transpose())

operator fun Matrix.times(other: Matrix) = Matrix(real.multiply(other.real))

/**
 * MatrixUtils.inverse throws for a singular matrix.
 */
fun Matrix.inverse() = Matrix(MatrixUtils.inverse(real))

fun Matrix.round(places: Int): Matrix {
    val pow = 10.0.pow(places)
    // Scales, rounds half to even and scales back. With places 2, 3.14159 gives 314 / 100 = 3.14,
    // and 0.125 gives 12.5, rounded to 12, so 0.12.
    return Matrix(Array2DRowRealMatrix(real.data.map { row -> row.map { kotlin.math.round(it * pow) / pow }.toDoubleArray() }.toTypedArray(), false))
}
