package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;

/**
 * A consumer that may fail with an XMPException, such as an XmpManager setter.
 */
@FunctionalInterface
public interface XMPConsumer<T> {

    public void accept(T value) throws XMPException;
}
