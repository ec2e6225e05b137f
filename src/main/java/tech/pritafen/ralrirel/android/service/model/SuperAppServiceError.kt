/*
 * Exception that carries an arbitrary, reassignable details payload and passes no message to its
 * superclass.
 */
package tech.pritafen.ralrirel.android.service.model

class SuperAppServiceError(var details: Any) : Exception()
