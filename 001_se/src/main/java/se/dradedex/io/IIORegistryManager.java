/*
 * Lets the user switch Java Image I/O reader and writer plugins on and off. When the class loads,
 * it removes the AVIF plugins on older Java versions, then takes one snapshot of the registered
 * reader and writer providers, wraps each in a selectable entry and exposes the lists through two
 * list models. Selecting an entry registers its provider in the default registry, and deselecting
 * removes it. Providers whose plugin class name begins with com.sun are the exception: they stay
 * registered and show as disabled in the checkbox list. The list saves its state as the plugin
 * class names of the entries that are switched off.
 */
package se.dradedex.io;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.ListModel;

import net.milenix.avif.AVIFImageReaderSpi;
import net.milenix.avif.AVIFImageWriterSpi;
import net.milenix.component.JCheckBoxList;
import net.milenix.component.Selectable;

import se.dradedex.util.PersistentList;
import se.dradedex.util.VersionNumber;

public class IIORegistryManager{

    private static List<ImageReaderWriterSelectable<ImageReaderSpi>> readerSpis;
    private static List<ImageReaderWriterSelectable<ImageWriterSpi>> writerSpis;
    private static AbstractListModel<Selectable<ImageReaderSpi>> readersModel;
    private static AbstractListModel<Selectable<ImageWriterSpi>> writersModel;
    
    static {
        IIORegistry registry = IIORegistry.getDefaultInstance();
        
        // The AVIF plugins are kept only when the running Java version compares at or above 22;
        // otherwise they are removed before the snapshot, so they never appear in the lists.
        boolean okJava = new VersionNumber(System.getProperty("java.version")).compareTo(new VersionNumber("22")) >= 0;
        
        if(!okJava) {
            deregisterAVIF(registry);
        }
            
        // Passing true asks the registry for its ordering, so the lists show providers in that
        // order. The lists are fixed here and never refreshed, so the models' sizes do not change.
        Iterator<ImageReaderSpi> it = registry.getServiceProviders(ImageReaderSpi.class, true);
        readerSpis = StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false)
                .map(spi -> new ImageReaderWriterSelectable<>(spi))
                .collect(Collectors.toList());

        Iterator<ImageWriterSpi> it2 = IIORegistry.getDefaultInstance().getServiceProviders(ImageWriterSpi.class, true);
        writerSpis = StreamSupport.stream(Spliterators.spliteratorUnknownSize(it2, Spliterator.ORDERED), false)
                .map(spi -> new ImageReaderWriterSelectable<>(spi))
                .collect(Collectors.toList());

        // The models read straight from the snapshot lists, so the entries shown are the same
        // objects whose selection changes the registry.
        readersModel = new AbstractListModel<Selectable<ImageReaderSpi>>(){
            @Override
            public int getSize() {
                return readerSpis.size();
            }

            @Override
            public Selectable<ImageReaderSpi> getElementAt(int index) {
                return readerSpis.get(index);
            }
        };
        writersModel = new AbstractListModel<Selectable<ImageWriterSpi>>(){
            @Override
            public int getSize() {
                return writerSpis.size();
            }

            @Override
            public Selectable<ImageWriterSpi> getElementAt(int index) {
                return writerSpis.get(index);
            }
        };

    }

    public static AbstractListModel<Selectable<ImageReaderSpi>> getReadersModel() {
        return readersModel;
    }

    public static AbstractListModel<Selectable<ImageWriterSpi>> getWritersModel() {
        return writersModel;
    }

    /**
     * For each of the two kinds, only the first provider whose class is exactly the AVIF class is
     * removed. Passing false skips ordering, since only membership matters here.
     */
    private static void deregisterAVIF(IIORegistry registry) {
        Iterator<ImageReaderSpi> it = registry.getServiceProviders(ImageReaderSpi.class, false);
        while(it.hasNext()) {
            ImageReaderSpi spi = it.next();
            if(spi.getClass()==AVIFImageReaderSpi.class) {
                registry.deregisterServiceProvider(spi);
                break;
            }
        }
        Iterator<javax.imageio.spi.ImageWriterSpi> it2 = registry.getServiceProviders(javax.imageio.spi.ImageWriterSpi.class, false);
        while(it2.hasNext()) {
            javax.imageio.spi.ImageWriterSpi spi2 = it2.next();
            if(spi2.getClass()==AVIFImageWriterSpi.class) {
                registry.deregisterServiceProvider(spi2);
                break;
            }
        }
    }

    public static class ImageReaderWriterSelectable<T extends ImageReaderWriterSpi> extends Selectable<T> {

        /**
         * Every provider in the snapshot starts out selected because it was registered when the
         * snapshot was taken.
         */
        public ImageReaderWriterSelectable(T object) {
            super(object);
            selected = true;
        }

        @Override
        public void setSelected(boolean selected) {
            if(selected) {
                IIORegistry.getDefaultInstance().registerServiceProvider(getObject());
                super.setSelected(selected);
            } else if(!((ImageReaderWriterSpi) getObject()).getPluginClassName().startsWith("com.sun")) {
                IIORegistry.getDefaultInstance().deregisterServiceProvider(getObject());
                super.setSelected(selected);
            }
        }

        @Override
        public String toString() {
            // Entries are labelled with the provider's description in the default locale.
            return ((ImageReaderWriterSpi)getObject()).getDescription(Locale.getDefault());
        }
        
    }
    
    public static class JReadersWritersList<T extends ImageReaderWriterSpi> extends JCheckBoxList<T> implements PersistentList{

        public JReadersWritersList(ListModel<Selectable<T>> dataModel) {
            super(dataModel);
            small();
            setCellRenderer(new CheckBoxCellRenderer<T>(){
                @Override
                public Component getListCellRendererComponent(JList<? extends Selectable<T>> list, Selectable<T> value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus); 
                    // Cells for com.sun providers are greyed out, which matches setSelected
                    // refusing to deregister them.
                    setEnabled(!value.getObject().getPluginClassName().startsWith("com.sun"));
                    return this;
                }
                
            }
            );
        }

        @Override
        public List<String> getContent() {
            ListModel<Selectable<T>> model = getModel();
            ArrayList<String> result = new ArrayList<>();
            for(int i = 0;i<model.getSize();i++) {
                Selectable<T> e = model.getElementAt(i);
                if(!e.isSelected()) {
                    result.add(e.getObject().getPluginClassName());
                }                
            }
            return result;
        }

        @Override
        public void setContent(List<String> data) {
            for(String pluginClassName : data) {
                ListModel<Selectable<T>> model = getModel();
                ArrayList<String> result = new ArrayList<>();
                for(int i = 0;i<model.getSize();i++) {
                    Selectable<T> e = model.getElementAt(i);
                    if(e.getObject().getPluginClassName().equals(pluginClassName)) {
                        e.setSelected(false);
                        break;
                    }                
                }
            }
        }
        
        @Override
        public String getToolTipText(MouseEvent me) {

            // Shows the plugin class name of the item under the mouse, or no tooltip when
            // locationToIndex gives -1.
            int index = locationToIndex(me.getPoint());

            if (index > -1) {
                Selectable<T> item = (Selectable<T>) getModel().getElementAt(index);
                return item.getObject().getPluginClassName();
            } else {
                return null;
            }

        }        
        
    }

}
