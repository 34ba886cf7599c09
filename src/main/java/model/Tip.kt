/*
 * Holds one tip's name, which may be null.
 */
package model

data class Tip(val name: String?)
