/*
 * Function type that takes an error string, a reload lambda and a nullable Context.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context

typealias ErrorScreenGeneratorFunction = (error: String, reloadFunction: () -> Unit, context: Context?) ->  Unit
