package net.milenix.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows a text (a link) as a QR code, to be taken over to another device by its camera.
 */
public class JQRComponent extends JComponent {

    private static final int MODULE_SIZE = 4;

    private final BitMatrix matrix;

    public JQRComponent(String text) {
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        } catch (WriterException ex) {
            throw new IllegalArgumentException(ex);
        }
        setPreferredSize(new Dimension(matrix.getWidth() * MODULE_SIZE, matrix.getHeight() * MODULE_SIZE));
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.black);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    g.fillRect(x * MODULE_SIZE, y * MODULE_SIZE, MODULE_SIZE, MODULE_SIZE);
                }
            }
        }
    }
}
