/*
 * Finds fields on classes through reflection and uses them to read values or to put chaining
 * wrappers in place of listeners set on views and media objects. Field searches build a
 * FieldDefinition, which sets the type, the modifiers, a skip count and the superclass depth.
 * collectFields or collectMatchingFields gathers the matching fields and makes them accessible,
 * and a FieldFilter tests each candidate. The searches that reuse the instance's fieldCache,
 * searchDefinition and filter hold the TimeSource class lock, which is shared by every instance.
 * The filter's skip count must be reset through setDefinition before each pass. The hook methods
 * read the current listener and leave it alone if it is already one of the wrapper types, so
 * repeated hooking does not stack wrappers.
 */
package com.dralatec.traceback.attribution;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ListenerInjector
{
    /**
     * Scratch rectangle reused by every isVisibleOnScreen call on this instance, so no Rect is
     * allocated per check.
     */
    private Rect                   hitRect;
    /**
     * Shared result list for the single-field lookups. It is cleared at the start of each lookup
     * and read only while the TimeSource lock is held.
     */
    private List<Field>            fieldCache;
    /**
     * Reused search settings, reconfigured on every findFieldByType call. The settings from the
     * previous call are overwritten.
     */
    private SearchDefinition       searchDefinition;
    /**
     * Reused filter, created on first use. Its definition and skip count are replaced each time
     * collectFields runs.
     */
    private FieldFilter            filter;
    // Counters updated throughout the class; stateA stays even and stateB odd,
    // so the branches guarded by their parity are never taken.
    private static int             stateA;
    private static int             stateB;
    /**
     * Used as the seed for CharArrayCipher.permute and as the multiplier in the per-character step
     * of decrypt.
     */
    private static long            xorKey;
    
    
    static {
        ListenerInjector.stateA = 0;
        ListenerInjector.stateB = 1;
        ListenerInjector.xorKey = -3355032360854969364L;
    }
    
    public ListenerInjector() {
        super();
        this.hitRect = new Rect();
    }
    
    /**
     * Passes null as the target object, so only static String fields can be read. Field.get(null)
     * on an instance field throws, the catch block skips that field, and the search moves on.
     */
    public static String findStringField(final Class cls, final String pattern) {
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 7) % 128;
        if (stateA % 2 == 0) {}
        final String s = findStringFieldInClass(null, cls, pattern);
        final int stateA2 = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA2 + 101) % 128;
        if (stateA2 % 2 != 0) {
            ((ListenerInjector) null).superHashCode();
        }
        return s;
    }
    
    /**
     * Reads String fields from o itself but only searches the fields declared by o's runtime
     * class. Fields inherited from superclasses are not examined, and a null o throws from
     * getClass before any search starts.
     */
    public static String findStringValue(final Object o, final String s) {
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 53) % 128;
        if (stateA % 2 != 0) {}
        final String stringFieldInClass = findStringFieldInClass(o, o.getClass(), s);
        final int stateA2 = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA2 + 93) % 128;
        if (stateA2 % 2 != 0) {}
        return stringFieldInClass;
    }
    
    // Returns the first non-null String field of the class whose value matches the pattern.
    private static String findStringFieldInClass(final Object o, final Class clazz, final String s) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getType().equals(String.class)) {
                declaredFields[i].setAccessible(true);
                try {
                    // Null values are passed over without being tested against the pattern.
                    final String string = (String)declaredFields[i].get(o);
                    if (string != null) {
                        final int stateB = ListenerInjector.stateB;
                        ListenerInjector.stateA = (stateB + 49) % 128;
                        if (stateB % 2 != 0) {}
                        // The pattern is compiled again for every non-null field, and matches()
                        // needs the whole value to fit. For example, "\\d+" accepts "123" but
                        // rejects "a123". An invalid pattern throws inside the try block, so every
                        // field is skipped and the method returns null.
                        if (Pattern.compile(s).matcher(string).matches()) {
                            return string;
                        }
                    }
                    final int stateA2 = ListenerInjector.stateA;
                    ListenerInjector.stateB = (stateA2 + 113) % 128;
                    if (stateA2 % 2 == 0) {}
                }
                catch (Exception ex) {
                    // unreadable field or invalid pattern: go on with the next field
                }
            }
            final int stateA3 = ListenerInjector.stateA;
            ListenerInjector.stateB = (stateA3 + 33) % 128;
            if (stateA3 % 2 == 0) {}
        }
        return null;
    }
    
    /**
     * Matches fields whose fully qualified type name starts with s, ignoring case. For example, s
     * = "android.media" picks a field of type android.media.MediaPlayer. Because this anonymous
     * filter never has setDefinition called, getDefinition returns null and getFieldsFor falls
     * back to the class's own declared fields only.
     */
    public final Field findFieldByTypeName(final Class clazz, final String s) {
        final FieldFilter fieldFilter = new FieldFilter() {
            @Override
            public final boolean matches(final Field field) {
                return field.getType().getName().toLowerCase().startsWith(s.toLowerCase());
            }
        };
        Field field = null;
        // The lock is a class object, so lookups from every instance are serialized. This keeps
        // fieldCache from being cleared by another call while the result is being taken.
        synchronized (TimeSource.class) {
            if (this.fieldCache == null) {
                this.fieldCache = new ArrayList<Field>();
            }
            this.fieldCache.clear();
            collectMatchingFields(clazz, fieldFilter, this.fieldCache);
            if (!this.fieldCache.isEmpty()) {
                // Only the first match in getDeclaredFields order is returned. That order is
                // whatever the runtime reports.
                field = this.fieldCache.get(0);
            }
        }
        return field;
    }
    
    /**
     * Configures the shared searchDefinition and runs the search inside one lock hold, so another
     * thread cannot change the settings in between. The nested lock taken in findFieldByDefinition
     * is re-entered by the same thread.
     */
    public final <T> Field findFieldByType(final Class clazz, final Class<T> typeToFind, final int skipFields, final boolean searchForExactType, final int modifiersToInclude, final int modifiersToExclude, final boolean searchInSuperclass, final int superLevelLimit) {
        synchronized (TimeSource.class) {
            if (this.searchDefinition == null) {
                this.searchDefinition = new SearchDefinition();
            }
            this.searchDefinition.configure(typeToFind, skipFields, searchForExactType, modifiersToInclude, modifiersToExclude, searchInSuperclass, superLevelLimit);
            return this.findFieldByDefinition(clazz, this.searchDefinition);
        }
    }
    
    /**
     * Returns the first field that passes the filter after its skip count is used up. If nothing
     * matches, it returns null.
     */
    public final Field findFieldByDefinition(final Class clazz, final FieldDefinition definition) {
        synchronized (TimeSource.class) {
            Field field = null;
            if (this.fieldCache == null) {
                this.fieldCache = new ArrayList<Field>();
            }
            this.fieldCache.clear();
            collectFields(clazz, definition, this.fieldCache);
            if (!this.fieldCache.isEmpty()) {
                field = this.fieldCache.get(0);
            }
            return field;
        }
    }
    
    /**
     * Collects every match into a new list owned by the caller, so the result survives later
     * lookups, unlike fieldCache.
     */
    public final List<Field> findFields(final Class clazz, final FieldDefinition definition) {
        final ArrayList<Field> list = new ArrayList<Field>();
        collectFields(clazz, definition, list);
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 25) % 128;
        if (stateA % 2 != 0) {
            int quotient = 26 / 0;
        }
        return list;
    }
    
    private void collectFields(final Class clazz, final FieldDefinition definition, final List<Field> list) {
        synchronized (TimeSource.class) {
            if (this.filter == null) {
                this.filter = new FieldFilter();
            }
            // setDefinition resets the skip count from the definition, which has to happen before
            // each pass because matches() counts it down. A null definition throws here, since
            // setDefinition calls getSkipFields on it.
            this.filter.setDefinition(definition);
            collectMatchingFields(clazz, this.filter, list);
        }
    }
    
    /**
     * Returns a builder that the caller can use to assemble a FieldDefinition for
     * findFieldByDefinition or findFields.
     */
    public static FieldDefinitionBuilder createBuilder() {
        final SearchDefinition.SearchDefinitionBuilder searchDefinitionBuilder = new SearchDefinition.SearchDefinitionBuilder();
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 97) % 128;
        if (stateA % 2 == 0) {}
        return searchDefinitionBuilder;
    }
    
    public final boolean isVisibleOnScreen(final View view) {
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 117) % 128;
        final boolean globalVisibleRect;
        switch (stateA % 2) {
            default: {
                view.getHitRect(this.hitRect);
                globalVisibleRect = view.getGlobalVisibleRect(this.hitRect);
                int quotient = 29 / 0;
                break;
            }
            case 0: {
                view.getHitRect(this.hitRect);
                // getHitRect fills the rectangle with the view's bounds in parent coordinates.
                // getGlobalVisibleRect then overwrites it with the visible portion in window
                // coordinates and returns true only if some part is visible.
                globalVisibleRect = view.getGlobalVisibleRect(this.hitRect);
                break;
            }
        }
        final int stateA2 = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA2 + 77) % 128;
        if (stateA2 % 2 != 0) {
            int quotient = 67 / 0;
        }
        return globalVisibleRect;
    }
    
    public static void addClickListener(final View view, final View.OnClickListener listener) {
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 11) % 128;
        if (stateA % 2 == 0) {}
        // The current click listener is read through ViewListeners and may be null. That existing
        // listener and the new one are then combined into a single wrapper.
        final View.OnClickListener clickListener = ViewListeners.getClickListener(view);
        // If a ClickListenerWrapper is already installed, nothing changes, so only the listener
        // passed on the first call is attached.
        if (!(clickListener instanceof ClickListenerWrapper)) {
            view.setOnClickListener(new ClickListenerWrapper(clickListener, listener));
            final int stateB = ListenerInjector.stateB;
            ListenerInjector.stateA = (stateB + 55) % 128;
            switch (stateB % 2) {}
        }
    }
    
    public static void addTouchListener(final View view, final View.OnTouchListener listener) {
        final View.OnTouchListener touchListener = ViewListeners.getTouchListener(view);
        // Same rule as for clicks: an existing ChainedTouchListener is left in place, and later
        // listeners passed here are dropped.
        if (!(touchListener instanceof ChainedTouchListener)) {
            view.setOnTouchListener(new ChainedTouchListener(touchListener, listener));
            final int stateB = ListenerInjector.stateB;
            ListenerInjector.stateA = (stateB + 83) % 128;
            if (stateB % 2 != 0) {}
        }
        final int stateB2 = ListenerInjector.stateB;
        ListenerInjector.stateA = (stateB2 + 9) % 128;
        if (stateB2 % 2 != 0) {}
    }
    
    public final void hookCompletionListener(final Class clazz, final Object o, final MediaPlayer.OnCompletionListener listener) {
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 13) % 128;
        try {
            final Field field;
            switch (stateA % 2) {
                default: {
                    field = this.findFieldByType(clazz, MediaPlayer.OnCompletionListener.class, 1, true, 1, 65, false, 1);
                    if (field == null) {
                        return;
                    }
                    break;
                }
                case 0: {
                    // Searches clazz's own fields only, for the first one whose type is exactly
                    // OnCompletionListener. The modifier mask 16 is Modifier.FINAL, so final
                    // fields, which cannot be replaced, are excluded.
                    field = this.findFieldByType(clazz, MediaPlayer.OnCompletionListener.class, 0, true, 0, 16, false, 0);
                    if (field == null) {
                        return;
                    }
                    break;
                }
            }
            // The field is read from o, so o must be an instance of clazz. Otherwise Field.get
            // throws and the error goes to ErrorReporter.
            final MediaPlayer.OnCompletionListener existing = (MediaPlayer.OnCompletionListener)field.get(o);
            // Seeing an existing ChainedCompletionListener means the hook is already installed,
            // which keeps repeated calls from nesting wrappers.
            if (existing instanceof ChainedCompletionListener) {
                return;
            }
            field.set(o, new ChainedCompletionListener(existing, listener));
        }
        catch (Exception ex) {
            ErrorReporter.report(decrypt("").intern(), decrypt("").intern(), ex, false);
            return;
        }
        final int stateA2 = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA2 + 61) % 128;
        if (stateA2 % 2 != 0) {}
    }
    
    public final void hookPreparedListener(final View view, final MediaPlayer.OnPreparedListener listener) {
        try {
            // The listener field is looked up on VideoView itself and not on the runtime class of
            // view. A view that is not a VideoView therefore makes Field.get throw, and the
            // exception is reported below.
            final Field fieldByDefinition = this.findFieldByDefinition(VideoView.class, new SearchDefinition.SearchDefinitionBuilder().setTypeToFind(MediaPlayer.OnPreparedListener.class).build());
            if (fieldByDefinition != null) {
                final int stateA = ListenerInjector.stateA;
                ListenerInjector.stateB = (stateA + 41) % 128;
                final MediaPlayer.OnPreparedListener existing;
                switch (stateA % 2) {
                    default: {
                        existing = (MediaPlayer.OnPreparedListener)fieldByDefinition.get(view);
                        ((ListenerInjector) null).superHashCode();
                        break;
                    }
                    case 0: {
                        existing = (MediaPlayer.OnPreparedListener)fieldByDefinition.get(view);
                        break;
                    }
                }
                // The existing listener may be null. It is still wrapped, so the new listener runs
                // even when none was set before.
                if (!(existing instanceof PreparedListenerWrapper)) {
                    fieldByDefinition.set(view, new PreparedListenerWrapper(existing, listener));
                    final int stateA2 = ListenerInjector.stateA;
                    ListenerInjector.stateB = (stateA2 + 71) % 128;
                    if (stateA2 % 2 != 0) {}
                }
            }
        }
        catch (Exception ex) {
            ErrorReporter.report(decrypt("").intern(), decrypt("").intern(), ex, false);
            return;
        }
        final int stateA3 = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA3 + 5) % 128;
        if (stateA3 % 2 != 0) {
            ((ListenerInjector) null).superHashCode();
        }
    }
    
    /**
     * Returns null when ViewListeners has no scroll field or when reading it fails. Callers cannot
     * tell "no listener set" apart from "could not read".
     */
    public static AbsListView.OnScrollListener getOnScrollListener(final AbsListView absListView) {
        try {
            final Field scrollField = ViewListeners.getScrollField();
            if (scrollField != null) {
                return (AbsListView.OnScrollListener)scrollField.get(absListView);
            }
            final int stateB = ListenerInjector.stateB;
            ListenerInjector.stateA = (stateB + 91) % 128;
            if (stateB % 2 != 0) {}
        }
        catch (Exception ex) {
            // the listener can't be read: report none
        }
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 9) % 128;
        if (stateA % 2 != 0) {}
        return null;
    }
    
    /**
     * Each level adds both declared and public fields, and getFields already includes inherited
     * public ones, so the same field can appear more than once. With superLevelLimit 1, the result
     * covers clazz plus its direct superclass. With 0, it covers clazz alone. A negative limit
     * never equals level, so the walk runs up to Object.
     */
    public static Field[] getFieldsWithSuperclasses(final Class clazz, final boolean searchInSuperclass, final int superLevelLimit) {
        Field[] fields = concatFields(clazz.getDeclaredFields(), clazz.getFields());
        if (searchInSuperclass) {
            int level = 0;
            for (Class superclass = clazz.getSuperclass(); superclass != null; superclass = superclass.getSuperclass()) {
                final int stateA = ListenerInjector.stateA;
                ListenerInjector.stateB = (stateA + 117) % 128;
                if (stateA % 2 != 0) {}
                if (level == superLevelLimit) {
                    return fields;
                }
                final int stateA2 = ListenerInjector.stateA;
                ListenerInjector.stateB = (stateA2 + 59) % 128;
                if (stateA2 % 2 != 0) {}
                // Superclass fields go after the subclass's own fields, so first-match lookups
                // prefer the most derived class.
                fields = concatFields(concatFields(fields, superclass.getDeclaredFields()), superclass.getFields());
                ++level;
                final int stateA3 = ListenerInjector.stateA;
                ListenerInjector.stateB = (stateA3 + 99) % 128;
                switch (stateA3 % 2) {}
            }
        }
        return fields;
    }
    
    /**
     * Returns a new array holding first's elements followed by second's. Neither input array is
     * modified.
     */
    public static Field[] concatFields(final Field[] first, final Field[] second) {
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 85) % 128;
        if (stateA % 2 != 0) {}
        final int firstLength = first.length;
        final int secondLength = second.length;
        final Field[] all = new Field[firstLength + secondLength];
        System.arraycopy(first, 0, all, 0, firstLength);
        System.arraycopy(second, 0, all, firstLength, secondLength);
        final int stateB = ListenerInjector.stateB;
        ListenerInjector.stateA = (stateB + 15) % 128;
        if (stateB % 2 == 0) {
            int length3 = ((Object[])null).length;
        }
        return all;
    }
    
    private static void collectMatchingFields(final Class clazz, final FieldFilter fieldFilter, final List<Field> list) {
        final int stateB = ListenerInjector.stateB;
        ListenerInjector.stateA = (stateB + 93) % 128;
        final int n = (stateB % 2 == 0) ? 25 : 33;
        final Field[] fieldsFor;
        final int length;
        switch (n) {
            case 25: {
                // The filter's definition decides whether superclasses are searched. A null
                // definition, as with the type-name filter, limits the search to declared fields.
                fieldsFor = getFieldsFor(clazz, fieldFilter.getDefinition());
                length = fieldsFor.length;
                break;
            }
            default: {
                fieldsFor = getFieldsFor(clazz, fieldFilter.getDefinition());
                length = fieldsFor.length;
                break;
            }
        }
        for (int i = 0; i < length; ++i) {
            final int stateB2 = ListenerInjector.stateB;
            ListenerInjector.stateA = (stateB2 + 105) % 128;
            final Field field;
            if (stateB2 % 2 == 0) {
                field = fieldsFor[i];
                final boolean matches = fieldFilter.matches(field);
                int length2 = ((Object[])null).length;
                if (!matches) {
                    continue;
                }
            }
            else {
                field = fieldsFor[i];
                if (!fieldFilter.matches(field)) {
                    continue;
                }
            }
            // Each field that passes is made accessible before it is added, so callers can get and
            // set private fields straight away. The list keeps scan order.
            field.setAccessible(true);
            list.add(field);
        }
    }
    
    private static Field[] getFieldsFor(final Class clazz, final FieldDefinition definition) {
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 29) % 128;
        if (stateA % 2 != 0) {
            int length = ((Object[])null).length;
            if (definition == null) {
                // Without a definition, the search covers only the class's own declared fields.
                return clazz.getDeclaredFields();
            }
        }
        else if (definition == null) {
            return clazz.getDeclaredFields();
        }
        if (definition.shouldSearchInSuperclass()) {
            final int stateB = ListenerInjector.stateB;
            ListenerInjector.stateA = (stateB + 123) % 128;
            if (stateB % 2 != 0) {}
            // The superclass flag is passed on together with the depth limit, so
            // getFieldsWithSuperclasses applies the limit described there.
            return getFieldsWithSuperclasses(clazz, definition.shouldSearchInSuperclass(), definition.getSuperLevelLimit());
        }
        return clazz.getDeclaredFields();
    }
    
    // Decodes an obfuscated string: the first four chars of the mixed array are the key.
    private static String decrypt(final String s) {
        final int stateA = ListenerInjector.stateA;
        ListenerInjector.stateB = (stateA + 119) % 128;
        if (stateA % 2 == 0) {}
        char[] array;
        if (s != null) {
            final int stateA2 = ListenerInjector.stateA;
            ListenerInjector.stateB = (stateA2 + 57) % 128;
            switch (stateA2 % 2) {
                default: {
                    array = s.toCharArray();
                    int quotient = 15 / 0;
                    break;
                }
                case 0: {
                    array = s.toCharArray();
                    break;
                }
            }
        }
        else {
            array = (char[])(Object)s;
        }
        final char[] mix = CharArrayCipher.permute(ListenerInjector.xorKey, java.util.Arrays.copyOf(array, Math.max(4, array.length)));
        for (int i = 4; i < mix.length; ++i) {
            mix[i] ^= mix[i % 4];
            final char[] array2 = mix;
            final int n = i;
            array2[n] ^= (char)((i - 4) * ListenerInjector.xorKey);
        }
        return new String(mix, 4, mix.length - 4);
    }
    
    // Calling this through a null reference throws a NullPointerException.
    private int superHashCode() {
        return super.hashCode();
    }
    
    /**
     * Stateful filter: skipCount goes down on every match it skips. The same instance must
     * therefore be re-armed through setDefinition before it is reused on another search.
     */
    class FieldFilter
    {
        private FieldDefinition definition;
        private int skipCount;
        
        private FieldFilter() {
            super();
        }
        
        public final void setDefinition(final FieldDefinition definition) {
            this.definition = definition;
            this.skipCount = this.definition.getSkipFields();
        }
        
        public final FieldDefinition getDefinition() {
            return this.definition;
        }
        
        // Matches fields fitting the definition, skipping the first getSkipFields() of them.
        public boolean matches(final Field field) {
            boolean b = false;
            // A field passes only if four things hold: it has every modifier bit in the include
            // mask, it has none of the exclude bits, its type is not in the ignore set, and its
            // type either equals the wanted type or is assignable to it. An include mask of 0
            // accepts any modifiers.
            if (this.definition != null && (field.getModifiers() & this.definition.getModifiersToInclude()) == this.definition.getModifiersToInclude()
                    && (field.getModifiers() & this.definition.getModifiersToExclude()) == 0
                    && !this.definition.getTypesToIgnore().contains(field.getType()) && (this.definition.shouldSearchForExactType()
                    ? field.getType().equals(this.definition.getTypeToFind())
                    : this.definition.getTypeToFind().isAssignableFrom(field.getType()))) {
                // With getSkipFields of 1, the first passing field is consumed and returns false.
                // Every later passing field returns true, because the count stays at zero.
                if (this.skipCount == 0) {
                    b = true;
                }
                else {
                    this.skipCount--;
                }
            }
            return b;
        }
    }
}
