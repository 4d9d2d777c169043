/*
 * Install-time task that only calls My.initMobileSegFn and returns null.
 */
package com.cc.todo;

import com.cc.utility.My;

public class UpdateNumberSegment implements DoOnInstall
{

    public Object doSomeThing()
    {
        My.initMobileSegFn();
        
        return null;
    }

}
