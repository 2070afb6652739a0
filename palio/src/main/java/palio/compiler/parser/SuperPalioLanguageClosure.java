/*
 * Declares an empty package-private class with no members.
 */
package palio.compiler.parser;

class SuperPalioLanguageClosure {
}
