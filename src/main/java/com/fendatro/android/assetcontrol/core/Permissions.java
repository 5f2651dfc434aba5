/*
 * Decides whether the account held by AccountManager may open a system module. hasPermission lets
 * CONSULT and LOCALIZATION through, sends a fixed list of modules to checkPermission and refuses
 * every other module. checkPermission reads the comma-separated role string on each call and
 * grants a module when that string is empty or contains the module's name exactly.
 */
package com.fendatro.android.assetcontrol.core;

import android.content.Context;

import com.fendatro.android.assetcontrol.enumerators.SYSTEM_MODULE;
import com.fendatro.android.assetcontrol.managers.AccountManager;

public class Permissions {

    private final AccountManager accountManager;

    Permissions(Context context) {
        this.accountManager = new AccountManager( context );
    }


    public boolean hasPermission(SYSTEM_MODULE systemModule) {

        // CONSULT and LOCALIZATION are always allowed
        if(systemModule == SYSTEM_MODULE.CONSULT || systemModule == SYSTEM_MODULE.LOCALIZATION){
            return true;
        }

        switch (systemModule){
            case ENROLL:
            case CONTROL_READ:
            case WRITE_TAG:
            case SHIPPING:
            case RECEPTION:
            case PICKING:
            case QUICK_READ:
            case STOCK_AUDIT:
            case GENERAL_AUDIT:
            case STATISTICS_RECEIVE:
            case STATISTICS_SENT:
            case SETTINGS:
            case BATCH_WRITE_CONTROL:
                return this.checkPermission(systemModule);
            default:
                return false;
        }

    }

    private boolean checkPermission(SYSTEM_MODULE systemModule){

        if(systemModule == SYSTEM_MODULE.CONSULT ||
                systemModule == SYSTEM_MODULE.LOCALIZATION){
            return true;
        }

        String strRoles = accountManager.getPermissions();
        // An empty role string splits into one empty element, not zero elements. That is why the
        // checks below also compare roles[0] with the empty string.
        String[] roles = strRoles.split(",");

        //subset of functions that have only module permission
        switch (systemModule){
            // These modules are refused here whatever the roles say.
            case ENROLL:
            case CONTROL_READ:
            case WRITE_TAG:
            case PICKING:
            case QUICK_READ:
            case BATCH_WRITE_CONTROL:
                return false;
            case RECEPTION:
            case SHIPPING:
            case STATISTICS_RECEIVE:
            case STATISTICS_SENT:
                if(Application.isClient(Constants.CLIENT_CEMIC,
                        Constants.CLIENT_LUCERO,
                        Constants.CLIENT_BANFIELD,
                        Constants.CLIENT_SMG,
                        Constants.CLIENT_ESPANOL,
                        Constants.CLIENT_RAMON_CARRILLO,
                        Constants.CLIENT_DEV)){
                    // For the listed clients, an empty role list grants RECEPTION and SHIPPING but
                    // not the two statistics modules. If roles exist and none matches, the case
                    // falls through to default and the loop below runs again, returning false.
                    if(roles.length == 0 || roles[0].equals("")){
                        return !(systemModule == SYSTEM_MODULE.STATISTICS_RECEIVE
                                || systemModule == SYSTEM_MODULE.STATISTICS_SENT);
                    }else{
                        for( String r : roles ){
                            if( r.equals( systemModule.toString() ) )
                                return true;
                        }
                    }
                }else{
                    return false;
                }
            default:
                break;
        }

        if(roles.length == 0 || roles[0].equals("")){
            return true;
        }

        // Matching is exact and case-sensitive, with no trimming. From "SETTINGS, STOCK_AUDIT" the
        // second entry is " STOCK_AUDIT", so STOCK_AUDIT is refused while SETTINGS is granted.
        for( String r : roles ){
            if( r.equals( systemModule.toString() ) )
                return true;
        }

        return false;
    }
}
