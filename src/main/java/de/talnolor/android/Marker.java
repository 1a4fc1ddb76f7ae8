/*
 * Empty package-private class with no members.
 */
package de.talnolor.android;

class Marker
{
}
