package androidx.compose.ui.platform

import androidx.compose.ui.graphics.Matrix

/** Pre-translates [matrix] by ([x], [y]), building the translation in [tmpMatrix]. */
internal fun preTranslate_cG2Xzmc(matrix: FloatArray, x: Float, y: Float, tmpMatrix: FloatArray) {
    Matrix(tmpMatrix).apply {
        reset()
        translate(x, y)
    }
    preTransform_JiSxe2E(matrix, tmpMatrix)
}

/** Pre-multiplies [matrix] by [other]: matrix = other x matrix. */
internal fun preTransform_JiSxe2E(matrix: FloatArray, other: FloatArray) {
    val product = Matrix(other.copyOf())
    product.timesAssign(Matrix(matrix))
    product.values.copyInto(matrix)
}
