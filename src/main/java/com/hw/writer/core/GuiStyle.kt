package com.hw.writer.core

/** 界面风格：液态玻璃 / 扁平化。 */
enum class GuiStyle { GLASS, FLAT }
