/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): the base class of a
 * feature. The runtime creates the class registered under the page's feature name and calls its
 * methods by name with (IWebview, JSONArray).
 */
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
