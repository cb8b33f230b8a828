/*
 * Lists the group categories as a package-private enum of six constants.
 */
package com.mitarix.mitarix;

enum GroupType {
	FRIENDS, WORK, STUDY, SPORT, FAMILY, OTHER
}
