/*
 * Empty final class; its private constructor blocks creating instances.
 */
package com.fenlerel.ixbeto.embedded.wireless.elsevier.augra;

public final class R$string {
    private R$string() {}
}
