package app.bridge

/**
 * The message is built from two literals that join to "Ralrirel.StorageServiceError.slugNotFound".
 */
class SlugNotFoundException : Exception(
    "Ralrirel.StorageServiceError." + "slugNotFound"
)
