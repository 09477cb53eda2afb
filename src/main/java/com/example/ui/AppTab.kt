/*
 * Enumerates five app tabs; their ordinals follow this declaration order.
 */
package com.example.ui

enum class AppTab {
    SCANNER, DOCUMENTS, FOLDERS, REFERRAL, SETTINGS
}
