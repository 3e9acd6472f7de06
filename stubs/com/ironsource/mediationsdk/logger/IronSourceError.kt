// Stand-in for the ironSource mediation SDK (see IronSource.kt): an error as its listeners get it.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String?)
