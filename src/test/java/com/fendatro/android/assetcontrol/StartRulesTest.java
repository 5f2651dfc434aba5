/*
 * Checks which home-screen modules a role list unlocks for two client ids. Each case sets the
 * client, stores the roles through AccountManager and then asks the shared permissions object
 * about every module.
 */
package com.fendatro.android.assetcontrol;

import static org.junit.Assert.assertEquals;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.SYSTEM_MODULE;
import com.fendatro.android.assetcontrol.managers.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The permission rules the home screen's tiles rest on: roles by client. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * Modules are collected in SYSTEM_MODULE declaration order, so the expected strings depend on
     * that order. CLIENT_ID is static, so each call overwrites the previous client before storing
     * roles and checking modules.
     */
    private String allowed(int client, String roles) {
        Application.CLIENT_ID = client;
        new AccountManager(RuntimeEnvironment.getApplication()).setPermissions(roles);
        StringBuilder modules = new StringBuilder();
        for (SYSTEM_MODULE module : SYSTEM_MODULE.values()) {
            if (Application.PERMISSIONS.hasPermission(module)) {
                modules.append(module).append(' ');
            }
        }
        return modules.toString().trim();
    }

    @Test
    public void rolesAreCheckedPerClient() {
        assertEquals("GENERAL_AUDIT CONSULT LOCALIZATION SHIPPING", allowed(0, "GENERAL_AUDIT,SHIPPING,PICKING"));
        // An empty role list unlocks more modules than a listed one. Client 99 loses SHIPPING and
        // RECEPTION in both cases.
        assertEquals("STOCK_AUDIT GENERAL_AUDIT CONSULT LOCALIZATION SHIPPING RECEPTION SETTINGS", allowed(0, ""));
        assertEquals("GENERAL_AUDIT CONSULT LOCALIZATION", allowed(99, "GENERAL_AUDIT,SHIPPING"));
        assertEquals("STOCK_AUDIT GENERAL_AUDIT CONSULT LOCALIZATION SETTINGS", allowed(99, ""));
    }
}
