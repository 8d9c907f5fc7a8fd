package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** The licence registry: a feature that was never registered is refused and starts its trial. */
public class RegistrationDataTest {
    @Test
    public void unregisteredFeatureIsRefusedAndItsTrialKept() throws Exception {
        RegistrationData registry = new RegistrationData(7);
        long before = System.currentTimeMillis();
        assertFalse(registry.isPermitted(12, 3));
        assertTrue(registry.isDirty());
        RegistrationData.Entry entry = registry.findOrCreateEntry(12, 3);
        long week = 7L * 24 * 3600 * 1000;
        assertTrue(entry.expiry >= before + week && entry.expiry <= System.currentTimeMillis() + week);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        registry.save(saved);
        assertFalse(registry.isDirty());
        RegistrationData loaded = new RegistrationData(30);
        loaded.load(new ByteArrayInputStream(saved.toByteArray()));
        assertFalse(loaded.isPermitted(12, 3));
        assertEquals(entry.expiry, loaded.findOrCreateEntry(12, 3).expiry);
        assertFalse(loaded.isDirty());
    }
}
