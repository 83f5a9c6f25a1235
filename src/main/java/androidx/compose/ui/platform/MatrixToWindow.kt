package androidx.compose.ui.platform

import androidx.compose.ui.graphics.Matrix

/** Pre-translates [matrix] by ([x], [y]), building the translation in [tmpMatrix]. */
internal fun preTranslate(matrix: FloatArray, x: Float, y: Float, tmpMatrix: FloatArray) {
    Matrix(tmpMatrix).apply {
        reset()
        translate(x, y)
    }
    preTransform(matrix, tmpMatrix)
}

/** Pre-multiplies [matrix] by [other]: matrix = other x matrix. */
internal fun preTransform(matrix: FloatArray, other: FloatArray) {
    val product = Matrix(other.copyOf())
    product.timesAssign(Matrix(matrix))
    product.values.copyInto(matrix)
}
