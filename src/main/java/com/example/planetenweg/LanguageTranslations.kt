package com.example.planetenweg

// holds one expression in english, german and spanish
class LanguageTranslations(expression: Array<String>) {
    /**
     * Order is fixed: 0 English, 1 German, 2 Spanish. Fewer than three entries throws.
     */
    val english = expression[0]
    val german = expression[1]
    val spanish = expression[2]
}
