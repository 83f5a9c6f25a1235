/*
 * Builds a 4x4 float matrix that maps a view's local coordinates to window coordinates, and can
 * fire a ViewTreeObserver scroll callback by reflection. calculateMatrixToWindow writes identity
 * into the output, then transformMatrixToWindow recurses to the topmost View ancestor. On the way
 * back down it pre-multiplies each level's scroll offset, position and own transform. The tmp
 * arrays are scratch space that each step overwrites.
 */
package androidx.compose.ui.platform

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.setFrom
import java.lang.reflect.Method

internal object Api21Impl {
    /**
     * Reflective handle, looked up on the first successful dispatch and reused afterwards.
     */
    private var dispatchOnScrollChangedMethod: Method? = null

    @JvmStatic
    fun calculateMatrixToWindow(
        view: View,
        matrix: FloatArray,
        tmpMatrix: FloatArray,
        tmpPosition: IntArray
    ) {
        // The Compose Matrix wraps the caller's array, so reset writes identity straight into it.
        Matrix(matrix).reset()
        transformMatrixToWindow(view, matrix, tmpMatrix, tmpPosition)
    }

    private fun transformMatrixToWindow(
        view: View,
        matrix: FloatArray,
        tmpMatrix: FloatArray,
        tmpLocation: IntArray
    ) {
        val parent = view.parent
        if (parent is View) {
            // Ancestors are applied first and each child's steps are pre-multiplied, so the
            // finished matrix applies the deepest view's own transform first.
            transformMatrixToWindow(parent, matrix, tmpMatrix, tmpLocation)
            preTranslate(matrix, -view.scrollX.toFloat(), -view.scrollY.toFloat(), tmpMatrix)
            preTranslate(matrix, view.left.toFloat(), view.top.toFloat(), tmpMatrix)
        } else {
            // The topmost View has no View parent, so its window location seeds the chain in place
            // of left and top.
            view.getLocationInWindow(tmpLocation)
            preTranslate(matrix, -view.scrollX.toFloat(), -view.scrollY.toFloat(), tmpMatrix)
            preTranslate(matrix, tmpLocation[0].toFloat(), tmpLocation[1].toFloat(), tmpMatrix)
        }

        val viewMatrix = view.matrix
        if (!viewMatrix.isIdentity) {
            preConcat(matrix, viewMatrix, tmpMatrix)
        }
    }

    private fun preConcat(matrix: FloatArray, other: android.graphics.Matrix, tmpMatrix: FloatArray) {
        // Copies the Android 3x3 matrix into the 4x4 scratch array before pre-multiplying.
        Matrix(tmpMatrix).setFrom(other)
        preTransform(matrix, tmpMatrix)
    }

    fun dispatchOnScrollChanged(viewTreeObserver: ViewTreeObserver) {
        try {
            // If lookup fails the field stays null, so the lookup is tried again on every call;
            // any exception makes the call a no-op.
            if (dispatchOnScrollChangedMethod == null) {
                val method = viewTreeObserver.javaClass.getDeclaredMethod("dispatchOnScrollChanged")
                method.isAccessible = true
                dispatchOnScrollChangedMethod = method
            }
            dispatchOnScrollChangedMethod?.invoke(viewTreeObserver)
        } catch (_: Exception) {
        }
    }
}
