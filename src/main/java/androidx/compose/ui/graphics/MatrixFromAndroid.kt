package androidx.compose.ui.graphics

/** Copies the android.graphics.Matrix [other] into the 4x4 [matrix] values. */
internal fun setFrom_tU_YjHk(matrix: FloatArray, other: android.graphics.Matrix) {
    Matrix(matrix).setFrom(other)
}
