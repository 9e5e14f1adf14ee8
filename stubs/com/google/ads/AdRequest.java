/*
 * Stand-in for the banner ad service's AdRequest (outside code, not rebuilt): a generic request
 * with no targeting.
 */
package com.google.ads;

public class AdRequest {
}
