/*
 * Three distribution channel constants; the lowercase names are also their name() strings.
 */
package app.lifecycle;

public enum Distributor {
    bemobi,
    gplay,
    huawei
}
