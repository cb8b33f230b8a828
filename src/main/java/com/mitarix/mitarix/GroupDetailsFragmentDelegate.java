/*
 * Callback through which a group-type page reports its create-button press with the displayed
 * title.
 */
package com.mitarix.mitarix;

interface GroupDetailsFragmentDelegate {
    void onStartGroupPressed(String group);
}
