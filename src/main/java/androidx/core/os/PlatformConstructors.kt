/*
 * Exposes platform constructors for content-info builders, window-insets builders and
 * insets-animation objects as static methods. Each method forwards its arguments to one
 * constructor and keeps no state.
 */
package androidx.core.os

import android.content.ClipData
import android.graphics.Insets
import android.view.ContentInfo
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

object PlatformConstructors {
    @JvmStatic
    fun createContentInfoBuilder(clip: ClipData, source: Int): ContentInfo.Builder {
        // Here source is an integer source constant, while createContentInfoBuilderFrom takes an
        // existing ContentInfo to start the builder from.
        return ContentInfo.Builder(clip, source)
    }

    @JvmStatic
    fun createContentInfoBuilderFrom(source: android.view.ContentInfo): ContentInfo.Builder {
        return ContentInfo.Builder(source)
    }

    @JvmStatic
    fun createWindowInsetsBuilder(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }

    @JvmStatic
    fun createWindowInsetsBuilderFrom(source: WindowInsets): WindowInsets.Builder {
        return WindowInsets.Builder(source)
    }

    @JvmStatic
    fun createAnimationBounds(upper: Insets, lower: Insets): WindowInsetsAnimation.Bounds {
        // The Bounds constructor takes the lower bound first, so the arguments go in reverse of
        // this method's parameter order.
        return WindowInsetsAnimation.Bounds(lower, upper)
    }

    @JvmStatic
    fun createWindowInsetsAnimation(
        types: Int,
        interpolator: Interpolator?,
        durationMillis: Long,
    ): WindowInsetsAnimation {
        // types is a bit mask of inset types, passed on unchanged.
        return WindowInsetsAnimation(types, interpolator, durationMillis)
    }

    // Intentionally does nothing.
    @JvmStatic
    fun noOp() {}

    // Intentionally does nothing.
    @JvmStatic
    fun emptyStub() {}
}
