// Stand-in for Google ML Kit's Chinese recognizer options (ML Kit is not served here).
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
