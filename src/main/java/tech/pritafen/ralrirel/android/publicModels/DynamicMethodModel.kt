package tech.pritafen.ralrirel.android.publicModels
