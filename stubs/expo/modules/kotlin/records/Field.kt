/*
 * Stand-in for Expo's Field annotation (Expo's module runtime can't be had here): marks a record's
 * fields.
 */
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
annotation class Field
