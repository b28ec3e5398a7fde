/*
 * Stand-in for React Native's ReactFontManager (React Native can't be had here): keeps the custom
 * fonts that the app registers by family name, loaded through Android's resources.
 */
package com.facebook.react.common.assets

import android.content.Context
import android.graphics.Typeface

class ReactFontManager private constructor() {
  private val customTypefaces = mutableMapOf<String, Typeface>()

  fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
    customTypefaces[fontFamily] = context.resources.getFont(fontId)
  }

  fun getTypeface(fontFamilyName: String, style: Int): Typeface? =
    customTypefaces[fontFamilyName]?.let { Typeface.create(it, style) }

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic
    fun getInstance(): ReactFontManager = instance
  }
}
