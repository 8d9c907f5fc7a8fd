package com.fenlerel.connect.common.beans;

import java.util.Date;
import java.util.HashMap;

/**
 * Platform name to the date of the last sign-in from it.
 */
public class PlatformsInfo extends HashMap<String, Date> {
}
