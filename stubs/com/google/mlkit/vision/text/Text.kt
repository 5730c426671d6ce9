// Stand-in for Google ML Kit's Text result (ML Kit is not served here): the recognised text.
package com.google.mlkit.vision.text

class Text(val text: String)
