/*
 * Implementers map field names to lambdas that return each field's value.
 */
package data

interface NoReflect {
    fun fieldGetters(): Map<String, () -> Any>
}
