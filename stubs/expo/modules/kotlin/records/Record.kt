/*
 * Stand-in for Expo's Record (Expo's module runtime can't be had here): a value that JavaScript
 * passes as an object.
 */
package expo.modules.kotlin.records

interface Record
