/*
 * Decides from a system model property whether the terminal is an older P20L.
 */
package com.cylalix.smartpos.support;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

public class DeviceSupport {

    //是否是旧版P20L;
    public boolean isOldVersion(){
        String model = GPMethods.getProperty("ro.config.ty_model",Config.Model.P20L);
        TYLog.i("DeviceSupport","model : " + model);


        // Both "P20L" and "P20LS" contain "P20L", so the inner check separates them: "P20L" gives
        // true, while "P20LS" and "P30" give false.
        if(model.contains(Config.Model.P20L)){
            if(model.contains(Config.Model.P20LS)){
                return false;
            }else {
                return true;
            }
        }else{
            return false;
        }
    }

}
