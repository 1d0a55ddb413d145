// Stand-in for Fresco's BaseControllerListener: a listener that does nothing (the code passes it unchanged).
package com.facebook.drawee.controller;

public class BaseControllerListener<INFO> {
}
