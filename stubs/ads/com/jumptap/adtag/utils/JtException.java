// Stand-in for the Jumptap SDK (com.jumptap.adtag.utils): only the members LiveMessenger calls.
package com.jumptap.adtag.utils;

public class JtException extends Exception {
}
