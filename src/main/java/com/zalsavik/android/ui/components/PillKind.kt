/*
 * Names the two pill styles, Primary and Secondary, for UI components.
 */
package com.zalsavik.android.ui.components

enum class PillKind { Primary, Secondary }
