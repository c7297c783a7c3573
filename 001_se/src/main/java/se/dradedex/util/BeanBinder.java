package se.dradedex.util;

import java.awt.Color;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.milenix.util.Parameters;

import se.dradedex.component.JColorSelector;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.IgnoreRead;
import se.dradedex.util.annotations.Unbound;

/**
 * Reads/writes bean properties to/from GUIs.
 *
 */
public class BeanBinder extends BeanBinderBase {
    
    /**
     * Created on first addBinderListener, so null means no listener has been registered. Removal
     * swaps in a copy, so a listener may remove itself while being notified.
     */
    private List<BinderListener> listeners;
    
    /**
     * Containers whose component fields are bound, kept in registration order, which is also the
     * order they are read and written. addUI skips containers already present.
     */
    private List<Container> uis = new ArrayList<>();
    
    // Set while bean values are being copied into the UI components
    private static final ThreadLocal<Boolean> synchingUI = new ThreadLocal<>();
    
    private static void revertComponentValue(Object comp, Object bean, String propName) {
    }
    
    /**
     * Each call registers a new anonymous listener, so passing the same Runnable twice makes it
     * run twice after every readModel.
     */
    public void onRead(final Runnable r) {
        addBinderListener(new BinderListener() {

            public void writeModel() {
            }

            public void modelRead() {
                r.run();
            }
        });
    }
    
    /**
     * The Runnable runs before the component values are copied into the bean, so any state it puts
     * into the components is included in that copy.
     */
    public void onWrite(final Runnable r) {
        addBinderListener(new BinderListener() {

            public void writeModel() {
                r.run();
            }

            public void modelRead() {
            }
        });
    }
    
    /**
     * Copies by way of the Properties form from getProperties, so only getter values that survive
     * that conversion reach toBean. A BeanBinderException passes through unchanged; any other
     * failure is wrapped in one.
     */
    public static Object cloneProperties(Object fromBean, Object toBean) throws BeanBinderException {
        try {
            setProperties(toBean, getProperties(fromBean));
            return toBean;
        } catch (BeanBinderException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BeanBinderException(ex);
        }
    }
    
    /**
     * Return Properties of bean - properties are generated from the getter methods
     * of the bean. Null-returning getters are ignored. The return and parameter
     * types are ignored.
     */
    public static Properties getProperties(Object bean) throws Exception {
        return getProperties(bean, false, new Properties());
    }

    /**
     * Return Map of bean - properties are generated from the non-static getter methods
     * of the bean. Null-returning getters are included with null values.
     */
    public static Map<String, Object> getMap(Object bean) throws BeanBinderException {
        // TreeMap keeps the keys sorted. Unlike getProperties, values are not converted to
        // strings. Object.getClass() is a non-static zero-argument getter, so it also produces an
        // entry.
        Map<String, Object> map = new TreeMap<>();
        Class<?> beanClass = bean.getClass();
        Method[] methods = beanClass.getMethods();
        
        try {
            for (Method method : methods) {
                String metName = method.getName();
                // Any zero-argument method whose name merely begins with "get" or "is" counts. The
                // match is case-sensitive.
                if ((metName.startsWith("get") || metName.startsWith("is")) &&
                    method.getParameterTypes().length == 0 &&
                    !java.lang.reflect.Modifier.isStatic(method.getModifiers()) &&
                    !method.isAnnotationPresent(Unbound.class)) {
                    Object ret = method.invoke(bean);
                    // TreeMap accepts null values, so a null-returning getter still leaves its key
                    // in the map.
                    map.put(propertyName(metName), ret); // may put null
                }
            }
            
            return map;
        } catch (Exception ex) {
            throw new BeanBinderException(ex);
        }
    }
    
    public static Properties getProperties(Object bean, Properties existing) throws Exception {
        return getProperties(bean, false, existing);
    }
    
    /**
     * Return Properties of bean - properties are generated from the getter methods
     * of the bean. Return and parameter types are ignored.
     * 
     * @param nullProperties set to true to get properties of getter methods that 
     * return null. This is interesting when putting the values in a dictionary.
     */
    public static Properties getProperties(Object bean, boolean nullProperties) throws Exception {
        return getProperties(bean, nullProperties, new Properties());
    }
    
    /**
     * Return Properties of bean - properties are generated from the getter methods
     * of the bean. Return and parameter types are ignored. Properties are recursively
     * generated for getters annotated with @Bean; only values differing from the
     * defaults of that bean are added, prefixed by the property name.
     * 
     * @param nullProperties set to true to get properties of getter methods that 
     * return null. This is interesting when putting the values in a dictionary.
     */
    private static Properties getProperties(Object bean, boolean nullProperties, Properties existing) throws Exception {
        Class<?> beanClass = bean.getClass();
        Method[] methods = beanClass.getMethods();
        // Entries are added to the caller's Properties, and a key that is already present is
        // overwritten.
        Properties props = existing;
        
        for (Method method : methods) {
            String metName = method.getName();
            // Static getters are not excluded here, unlike in getMap.
            if ((metName.startsWith("get") || metName.startsWith("is")) &&
                method.getParameterTypes().length == 0 && !method.isAnnotationPresent(Unbound.class)) {
                Object ret = method.invoke(bean);
                if (ret == null && nullProperties) {
                    // The empty string has its own toString, so it passes the check below and the
                    // property is emitted with an empty value.
                    ret = "";
                }
                Bean ba = method.getAnnotation(Bean.class);
                // A nested bean is flattened to propertyName(metName) + "." + nested key. An entry
                // equal to the one from a fresh default instance is dropped. A key that is missing
                // from the defaults always differs, so it is kept. The returned value's class
                // needs a public no-argument constructor.
                if (ba != null && ret != null) {
                    Properties prefixed = getProperties(ret, nullProperties, new Properties());
                    Properties defaults = getProperties(ret.getClass().getConstructor().newInstance(), nullProperties, new Properties());

                    for (Map.Entry<Object, Object> e : prefixed.entrySet()) {
                        if (!e.getValue().equals(defaults.get(e.getKey()))) {
                            props.put(propertyName(metName) + "." + e.getKey(), e.getValue());
                        }
                    }
                } else if (ret == null || !ret.getClass().getMethod("toString").
                        getDeclaringClass().equals(Object.class)) {
                    if (ret instanceof List) {
                        // Turn a list into a comma separated string
                        StringBuilder buf = new StringBuilder();
                        // Elements are joined without spaces, e.g. [a, b, c] becomes "a,b,c", and
                        // an empty list becomes "".
                        boolean first = true;
                        for (Object o : (List<?>)ret) {
                            if (!first) {
                                buf.append(',');
                            }
                            buf.append(o.toString());
                            first = false;
                        }
                        ret = buf;
                    } else if (ret instanceof Color) {
                        Color color = (Color)ret;
                        ret = Colors.toARGBHexColor(color);
                    } else if (ret instanceof Enum) {
                        // name() ignores any toString override, so the constant's declared name is
                        // written.
                        ret = ((Enum<?>)ret).name();
                    } else if (ret instanceof Parameters) {
                        ret = StringUtil.parametersToString((Parameters)ret);
                    } else if (ret instanceof Map) {
                        ret = StringUtil.mapToString((Map<?, ?>)ret);
                    } else if (ret instanceof Set) {
                        ret = StringUtil.setToString((Set<?>)ret);
                    }
                    // Properties is a Hashtable and rejects null values, so a null result is left
                    // out instead of stored.
                    if (ret != null) {
                        props.setProperty(propertyName(metName), ret.toString());
                    }
                }
            }
        }
        
        return props;
    }
    
    /**
     * Add binder listener 
     * 
     * @param listener
     */
    public void addBinderListener(BinderListener listener) {
        // Duplicates are detected with equals, so an equal listener is not registered twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Remove binder listener 
     * 
     * @param listener
     */
    public void removeBinderListener(BinderListener listener) {
        if (listeners != null) {
            // Copy-on-write: an iteration already running in fireWriteModel or fireModelRead keeps
            // going over the old list. The match uses identity, unlike the equals check in add.
            // Only the first match is removed, and nothing changes if the listener is absent.
            List<BinderListener> clone = new ArrayList<>(listeners);
            for (Iterator<BinderListener> it = clone.iterator(); it.hasNext(); ) {
                if (it.next() == listener) {
                    it.remove();
                    listeners = clone;
                    return;
                }
            }
        }
    }
    
    /**
     * With a single argument the addUI(Container) overload is chosen instead. Both overloads skip
     * containers that are already registered.
     */
    public void addUI(Container... newUIs) {
        if (uis == null) {
            uis = new ArrayList<>();
        }
        for (Container ui : newUIs) {
            if (!uis.contains(ui)) {
                uis.add(ui);
            }
        }
    }
    
    public void addUI(Container ui) {
        if (uis == null) {
            uis = new ArrayList<>();
        }
        
        if (!uis.contains(ui)) {
            uis.add(ui);
        }
    }
    
    public void removeUI(Object ui) {
        if (uis != null) {
            // Copy-on-write with an identity match, like removeBinderListener, so a readModel or
            // writeModel already iterating the old list is not disturbed.
            List clone = new ArrayList(uis);
            for (Iterator it = clone.iterator(); it.hasNext(); ) {
                if (it.next() == ui) {
                    it.remove();
                    uis = clone;
                    return;
                }
            }
        }
    }
    
    /**
     * Fire a notification to all event listeners that the model is about
     * to be written.
     */
    protected void fireWriteModel() {
        if (listeners != null) {
            for (BinderListener listener : listeners) {
                listener.writeModel();
            }
        }
    }
    
    /**
     * Fire a notification to all event listeners that the model has been
     * read.
     */
    protected void fireModelRead() {
        if (listeners != null) {
            for (BinderListener listener : listeners) {
                listener.modelRead();
            }
        }
    }

    /**
     * Print information about the introspection. This method is useful when
     * debugging other code.
     * 
     * @param bean
     * @param jComponentHolder
     * @throws Exception
     */
    public static void debug(Object bean, Object jComponentHolder) throws Exception {
        // Lists getter-derived names by stripping the prefix without changing case, e.g.
        // "getTitle" gives "Title". It then lists the JComponent fields that binding would
        // consider.
        Class<?> beanClass = bean.getClass();
        Method[] methods = beanClass.getMethods();
        String property;
        
        System.out.println("Properties of bean:");
        for (Method method : methods) {
            String name = method.getName();
            if (name.startsWith("get") || name.startsWith("is")) {
                if (name.startsWith("get")) {
                    property = name.substring(3);
                } else {
                    property = name.substring(2);
                }
                System.out.println(property);
            }
        }

        System.out.println("GUI componnents:");
        
        Class<?> guiClass = jComponentHolder.getClass();
        Field[] fields = getFields(guiClass);
        for (Field field : fields) {
            String name = field.getName();
            
            field.setAccessible(true);
            int mods = field.getModifiers();
            
            // Only public and package-private fields take part; the same filter is used when
            // reading, writing and walking. Making a component field private or protected unbinds
            // it.
            if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
                Object comp = field.get(jComponentHolder);
                
                if (comp instanceof JComponent) {
                    System.out.println(name + " " + comp.getClass().getName());
                }
            }
        }
    }
    
    /**
     * Update the specified list of GUI:s from the bean properties
     */
    public static void getProperties(Object bean, List<Container> holders) throws Exception {
        for (Iterator<Container> it = holders.iterator(); it.hasNext(); ) {
            getProperties(bean, it.next());
        }
    }

    /**
     * Read the model into the registered UI, calling
     * fireModelRead() in the end.
     * 
     * @param bean 
     */
    public void readModel(Object bean) throws Exception {
        // Listeners are notified only after every registered UI has been filled, and not at all if
        // filling throws.
        getProperties(bean, uis);
        
        fireModelRead();
    }

    /**
     * Update the model from the registered UI, calling
     * fireWriteModel() in the beginning.
     * 
     * @param bean 
     */
    public void writeModel(Object bean) {
        fireWriteModel();
        setProperties(bean, uis);
    }
    
    /**
     * Visit every JComponent field in all ui containers.
     */
    public void walkComponents(BiConsumer<String, JComponent> visitor) {
        // The visitor gets the field name and only non-null JComponent values. Fields that cannot
        // be read are skipped silently.
        for (Container ui : uis) {
            Class<?> guiClass = ui.getClass();
            Field[] fields = getFields(guiClass);
            for (Field field : fields) {
                String name = field.getName(); // field name, not property name
                field.setAccessible(true);
                int mods = field.getModifiers();
                if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
                    try {
                        Object comp = field.get(ui);
                        if (comp instanceof JComponent) {
                            visitor.accept(name, (JComponent)comp);
                        }
                    } catch (IllegalAccessException e) {
                    }
                }
            }
        }
    }

    /**
     * Fill comp with value of method in bean. Assuming the comp is a swing
     * component of some kind.
     * 
     * @param bean
     * @param method
     * @param comp
     * @throws IllegalAccessException
     * @throws InvocationTargetException 
     */
    private static void getProperty(Object bean, Method method, Object comp) throws IllegalAccessException, InvocationTargetException {
        // Only Swing components and ButtonGroups are filled from the getter; Bindeable is handled
        // afterwards for any type. A null getter result becomes "", which clears text components.
        // A JSlider needs the getter to return an Integer.
        if (comp instanceof JComponent || comp instanceof ButtonGroup) {
            Object ret = method.invoke(bean);
            if (ret == null) {
                ret = "";
            }
                            
            if (comp instanceof JTextComponent) {
                if (ret instanceof Set) {
                    // Sets are shown as a single string
                    ret = StringUtil.setToString((Set)ret);
                }
                ((JTextComponent)comp).setText(ret.toString());
            } else if (comp instanceof JComboBox) {
                // Scan for item = this object in combo box, then set
                // that as selected. If there is no such item, fall back on
                // setSelectedItem().
                JComboBox jc = (JComboBox)comp;
                boolean setOk = false;
                // Items are compared with equals, so combo items must be non-null. The selected
                // index is only set when it differs, which avoids change notifications for an
                // unchanged value.
                for (int k = 0; k < jc.getItemCount(); k++) {
                    Object item = jc.getItemAt(k);
                    if (item.equals(ret)) {
                        if (jc.getSelectedIndex() != k) {
                            jc.setSelectedIndex(k);
                        }
                        setOk = true;
                        break;
                    }
                }
                if (!setOk) {
                    // On a non-editable combo, Swing ignores a value that is not in the list, so
                    // the current selection stays.
                    jc.setSelectedItem(ret);
                }
            } else if (comp instanceof JSlider) {
                JSlider js = (JSlider)comp;
                js.setValue((Integer)ret);
            } else if (comp instanceof JSpinner) {
                JSpinner js = (JSpinner)comp;
                js.setValue(ret);
            } else if (comp instanceof JCheckBox) {
                ((JCheckBox)comp).setSelected("true".equals(ret.toString()));
            } else if (comp instanceof JColorSelector) {
                JColorSelector cs = (JColorSelector)comp;
                if (ret instanceof Color) {
                    cs.setColor((Color)ret);
                } else {
                    cs.setColor(ret.toString());
                }
            } else if (comp instanceof ButtonGroup) {
                ButtonGroup bg = (ButtonGroup)comp;
                Enumeration buttons = bg.getElements();
                while (buttons.hasMoreElements()) {
                    AbstractButton button = (AbstractButton)buttons.nextElement();
                    String ac = button.getActionCommand();
                    // The first button whose action command equals the value's string is selected;
                    // if none matches, the selection is unchanged.
                    if (ac != null && ac.equals(ret.toString())) {
                        bg.setSelected(button.getModel(), true);
                        break;
                    }
                }
            } else if (comp instanceof PersistentList) {
                ((PersistentList)comp).setContent((List)ret);
            } else if (comp instanceof PersistentChoice) {
                ((PersistentChoice)comp).setChoice((String)ret);
            }
        }
        // Runs after the standard fill, and also for fields that are neither components nor button
        // groups.
        if (comp instanceof Bindeable) {
            // This allows values to be loaded via custom means
            ((Bindeable)comp).
                loadStateFromBean(bean);
        }
    }
    
    /**
     * Get properties from bean and put them into jComponentHolder
     * 
     * @param bean
     * @param jComponentHolder
     */
    public static void getProperties(Object bean, Container jComponentHolder) {
        try {
            // Component listeners can call isSynchingUI to tell these programmatic updates from
            // user edits. The flag is removed in finally, so it is cleared even when filling
            // throws.
            synchingUI.set(true);
            Class<?> beanClass = bean.getClass();
            Method[] methods = beanClass.getMethods();

            Class<?> guiClass = jComponentHolder.getClass();
            Field[] fields = getFields(guiClass);

            for (Field field : fields) {
                String name = field.getName();
                String getName = "get" + name;
                String isName = "is" + name;
                field.setAccessible(true);
                int mods = field.getModifiers();

                if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
                    // comp may be null if the field is unassigned; getProperty then does nothing.
                    Object comp = field.get(jComponentHolder);

                    for (Method m : methods) {
                        String metName = m.getName();
                        // The match is case-insensitive, so a field "title" binds to getTitle,
                        // gettitle or isTitle. Every matching method is applied in turn.
                        if (metName.equalsIgnoreCase(getName) || metName.equalsIgnoreCase(isName)) {
                            getProperty(bean, m, comp);
                        }
                    }
                }
            }
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new BeanBinderException(ex);
        } finally {
            synchingUI.remove();
        }
    }
    
    /**
     * Check if we're currently copying bean values to the UI components.
     */
    public static boolean isSynchingUI() {
        return Boolean.TRUE.equals(synchingUI.get());
    }
    
    /**
     * Update the bean properties from the specified list of GUI.
     * 
     * @param bean
     */
    public static void setProperties(Object bean, List<Container> uis) {
        for (Iterator<Container> it = uis.iterator(); it.hasNext(); ) {
            setProperties(bean, it.next());
        }
    }
    
    /**
     * Update the bean properties from the specified GUI.
     * 
     * @param bean
     */
    public static void setProperties(Object bean, Container jComponentHolder) throws BeanBinderException {
        try {
            // Keyed by field name, which is matched against setter names below.
            HashMap<String, Object> components = new HashMap<>();
            Class<?> beanClass = bean.getClass();
            Method[] methods = beanClass.getMethods();
            // Sort the setters into the order they should be called in
            methods = orderByCallOrder(methods);
            
            Class<?> guiClass = jComponentHolder.getClass();
            Field[] fields = getFields(guiClass);
            
            for (Field field : fields) {
                String name = field.getName();
                field.setAccessible(true);
                int mods = field.getModifiers();
                if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods) &&
                    !field.isAnnotationPresent(IgnoreRead.class)) {
                    Object comp = field.get(jComponentHolder);
                    if (comp instanceof JComponent || comp instanceof ButtonGroup) {
                        components.put(name, comp);
                    }
                    if (comp instanceof Bindeable) {
                        // This allows values to be saved via custom means
                        ((Bindeable)comp).
                            saveStateToBean(bean);
                    }
                }
            }
        
            for (Method method : methods) {
                String metName = method.getName();
            
                if (metName.startsWith("set") && !method.isAnnotationPresent(Unbound.class)) {
                    // Derives the field name from the setter by lowercasing only the first
                    // character, e.g. "setTitle" gives "title" and "setURL" gives "uRL".
                    char[] chars = metName.substring(3).toCharArray();
                    if (chars.length > 0) {
                        chars[0] = Character.toLowerCase(chars[0]);
                    }
                    String name = new String(chars);
                    Object comp = components.get(name);
                    if (comp != null) {
                        Class<?>[] types = method.getParameterTypes();
                    
                        // Only single-argument setters are used; each overload is tried
                        // separately, in the order produced above.
                        if (types.length == 1) {
                            Class<?> type = types[0];
                            Object val = null;
                            try {
                                // The String case is exclusive: for a String setter, component
                                // kinds other than those listed here produce no value.
                                if (type.equals(String.class)) {
                                    if (comp instanceof JTextComponent) {
                                        val = ((JTextComponent)comp).getText();
                                    } else if (comp instanceof JComboBox) {
                                        Object sel = ((JComboBox)comp).getSelectedItem();
                                        if (sel != null && sel instanceof Item) {
                                            val = ((Item)sel).value.toString(); // XXX Should be type of value, not a string, if possible... unless getter return string
                                        } else {
                                            val = sel != null ? sel.toString() : null;
                                        }
                                    } else if (comp instanceof ButtonGroup) {
                                        val = ((ButtonGroup)comp).getSelection() != null ? ((ButtonGroup)comp).getSelection().getActionCommand() : null;
                                    }
                                } else if (type.equals(boolean.class) && comp instanceof JCheckBox) {
                                    val = ((JCheckBox)comp).isSelected();
                                } else if (type.equals(Color.class) && comp instanceof JColorSelector) {
                                    val = ((JColorSelector)comp).getColor();
                                } else if (type.equals(boolean.class) && comp instanceof ButtonGroup && ((ButtonGroup)comp).getSelection() != null) {
                                    val = "true".equals(((ButtonGroup)comp).getSelection().getActionCommand());
                                } else if (type.equals(int.class) && comp instanceof JTextField) {
                                    // "" or "12a" throws NumberFormatException, which is caught
                                    // below, so the setter is not called.
                                    val = Integer.valueOf(((JTextField)comp).getText());
                                } else if (type.equals(float.class) && comp instanceof JTextField) {
                                    val = Float.valueOf(((JTextField)comp).getText());
                                } else if (type.equals(double.class) && comp instanceof JTextField) {
                                    val = Double.valueOf(((JTextField)comp).getText());
                                } else if (type.equals(int.class) && comp instanceof JSlider) {
                                    val = ((JSlider)comp).getValue();
                                } else if (comp instanceof JSpinner) {
                                    // Not checked against the parameter type, so the spinner
                                    // model's value must already match the setter's type.
                                    val = ((JSpinner)comp).getValue();
                                } else if (type.equals(int.class) && comp instanceof JComboBox) {
                                    Object sel = ((JComboBox)comp).getSelectedItem();
                                    if (sel != null && sel instanceof Item) {
                                        val = Integer.valueOf(((Item)sel).value.toString());
                                    } else {
                                        val = sel != null ? Integer.valueOf(sel.toString()) : null;
                                    }
                                } else if (type.isEnum() && comp instanceof JComboBox) {
                                    val = ((JComboBox)comp).getSelectedItem(); // Expect enum item selected
                                } else if (comp instanceof PersistentList) {
                                    val = ((PersistentList)comp).getContent();
                                } else if (comp instanceof PersistentChoice) {
                                    val = ((PersistentChoice)comp).getChoice();
                                } else if (Set.class.isAssignableFrom(types[0]) && comp instanceof JTextComponent) {
                                    val = StringUtil.stringToSet(((JTextComponent)comp).getText());
                                }
                                // A null value means no component/type pair matched or nothing was
                                // selected, and the property is left as it is.
                                if (val != null) {
                                    method.invoke(bean, val);
                                }
                            } catch (InvocationTargetException ex) {
                                // The setter rejected the value; restore the
                                // component from the bean's current value
                                try {
                                    getProperty(bean, getGetter(bean, name), comp);
                                } catch (SecurityException ex1) {
                                    Logger.getLogger(BeanBinder.class.getName()).log(Level.SEVERE, null, ex1);
                                } catch (NoSuchMethodException ex1) {
                                    Logger.getLogger(BeanBinder.class.getName()).log(Level.SEVERE, null, ex1);
                                } catch (InvocationTargetException ex1) {
                                    Logger.getLogger(BeanBinder.class.getName()).log(Level.SEVERE, null, ex1);
                                }
                            } catch (NumberFormatException e) {
                                // Unparsable numbers leave the bean unchanged
                            }
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Utility method for retrieving the getter for the property indicated by name.
     * 
     * @param bean
     * @param name
     * @throws NoSuchMethodException thrown if the getter cannot be found
     */
    private static Method getGetter(Object bean, String name) throws SecurityException, NoSuchMethodException {
        Class<?> beanClass = bean.getClass();
        // e.g. "title" is tried as getTitle and then as isTitle. Names come from fields, so they
        // are never empty.
        name = name.substring(0, 1).toUpperCase() + name.substring(1);
        try {
            return beanClass.getMethod("get" + name);
        } catch (NoSuchMethodException ex) {
            
            return beanClass.getMethod("is" + name);
        }
    }
    
    /**
     * This iface should be implemented by UI component to indicate that state
     * save/load should be done by the component instead of the field bind
     * done by BeanBinder.
     */
    public static interface Bindeable {
        
        /**
         * Set state of component into bean.
         */
        public void saveStateToBean(Object bean);
        
        /**
         * Set state from bean into component.
         */
        public void loadStateFromBean(Object bean);
    }
    
    /**
     * Collects the declared fields of the class and, when it is a
     * JComponentHolder, of all super classes implementing that tagging interface.
     * 
     * @param guiClass
     */
    final static Field[] getFields(Class<?> guiClass) {
        // Unless the class implements JComponentHolder, only its own declared fields are bound and
        // inherited fields are ignored. Field order is not defined in either case.
        Class<?> parent = guiClass.getSuperclass();
        if (parent == null || Object.class.equals(parent) || !JComponentHolder.class.isAssignableFrom(guiClass)) {
            return guiClass.getDeclaredFields();
        } else {    
            // Put on Map indexed on name (so that parent class attrs can be overridden)
            // then return arrays.
            Map<String, Field> fields = new HashMap<>();
            // Walks from the subclass upwards and keeps the first field seen for each name, so a
            // subclass field hides a parent field with the same name. The walk stops at the first
            // superclass that does not implement JComponentHolder.
            for (; guiClass != null && JComponentHolder.class.isAssignableFrom(guiClass); guiClass = guiClass.getSuperclass()) {
                Field[] f = guiClass.getDeclaredFields();
                for (Field f1 : f) {
                    if (!fields.containsKey(f1.getName())) {
                        fields.put(f1.getName(), f1);
                    }
                }
            }
            return fields.values().toArray(new Field[0]);
        }
    }
}
