/*
 * Declares sixteen fixed identifiers with no fields or methods; NONE is first, so its ordinal() is
 * 0, and reordering the constants changes every ordinal() value.
 */
package com.fendatro.android.assetcontrol.enumerators;

public enum SYSTEM_MODULE {
    NONE                    ,
    STOCK_AUDIT             ,
    GENERAL_AUDIT           ,
    CONSULT                 ,
    LOCALIZATION            ,
    SHIPPING                ,
    RECEPTION               ,
    ENROLL                  ,
    STATISTICS_SENT         ,
    STATISTICS_RECEIVE      ,
    SETTINGS                ,
    CONTROL_READ            ,
    WRITE_TAG               ,
    PICKING                 ,
    QUICK_READ              ,
    BATCH_WRITE_CONTROL
}
