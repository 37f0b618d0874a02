/*
 * Builds a Coil registry holding the DataImage fetcher and the DeclaredBitmapDecoder and
 * SafeSvgDecoder factories, in that order.
 */
@file:JvmName("DataImageKt")

package work.turma.app

import coil.ComponentRegistry

fun turmaImageComponents(): ComponentRegistry = ComponentRegistry.Builder()
    .add(DataImage.Fetcher.Factory())
    .add(DeclaredBitmapDecoder.Factory())
    .add(SafeSvgDecoder.Factory())
    .build()
