/*
 * Contract for tasks run after installation; each returns an implementation-defined Object.
 */
package com.cc.todo;

public interface DoOnInstall
{
    /**
     * 执行安装完成时要被执行的代码
     */
    public Object doSomeThing();
}
