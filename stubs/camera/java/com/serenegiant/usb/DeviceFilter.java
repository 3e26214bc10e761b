/*
 * Stand-in for the UVC camera library's USB device filter: the <usb-device> entries of an xml
 * resource, matched against a UsbDevice's class, subclass, protocol, vendor id and product id.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One &lt;usb-device&gt; entry. A value of -1 (attribute missing) matches any device.
 */
public final class DeviceFilter {

    private static final int ANY = -1;

    private final int mClass;
    private final int mSubclass;
    private final int mProtocol;
    private final int mVendorId;
    private final int mProductId;

    private DeviceFilter(int clasz, int subclass, int protocol, int vendorId, int productId) {
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
        mVendorId = vendorId;
        mProductId = productId;
    }

    /**
     * Reads every &lt;usb-device&gt; element of the xml resource xmlId, in document order.
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(
                            readInt(parser, "class"),
                            readInt(parser, "subclass"),
                            readInt(parser, "protocol"),
                            readInt(parser, "vendor-id"),
                            readInt(parser, "product-id")));
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("cannot read device filter xml " + xmlId, e);
        }
        return filters;
    }

    /** Decimal or 0x-hex value of the attribute, or ANY when it is missing. */
    private static int readInt(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.isEmpty()) {
            return ANY;
        }
        return Integer.decode(value.trim());
    }

    /** True when every attribute given in the entry equals the device's value. */
    boolean matches(UsbDevice device) {
        return device != null
                && matches(mClass, device.getDeviceClass())
                && matches(mSubclass, device.getDeviceSubclass())
                && matches(mProtocol, device.getDeviceProtocol())
                && matches(mVendorId, device.getVendorId())
                && matches(mProductId, device.getProductId());
    }

    private static boolean matches(int wanted, int actual) {
        return wanted == ANY || wanted == actual;
    }
}
