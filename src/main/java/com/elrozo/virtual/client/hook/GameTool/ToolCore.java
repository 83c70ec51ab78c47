package com.elrozo.virtual.client.hook.GameTool;

import android.app.Activity;
import android.content.SharedPreferences;

public class ToolCore {

    private static ToolCore toolCore=null;

    public void startup(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("isFirst",activity.MODE_PRIVATE);
        boolean isFirstGame= prefs.getBoolean("firstGame",true);
        if(isFirstGame)//如果是第一次进入游戏，就将第一次的状态设为false，并且不加载
        {
            final SharedPreferences.Editor editor = prefs.edit();
            //存入数据
            editor.putBoolean("firstGame", false);
            //提交修改
            editor.commit();
        }
        else
        {
            System.loadLibrary("game");
            //延迟3秒后修改libil2cpp.so中指定偏移处的字节
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ToolCore.get().setModify("libil2cpp.so","0xCC9020",new String[]{"0x01", "0x10", "0x49", "0xE2"});

                }
            }).start();
        }
    }

    public static ToolCore get(){
        if(toolCore!=null){
            return toolCore;
        }
        toolCore=new ToolCore();
        return toolCore;
    }

    public boolean setModify(String fileName,String address,String[] value){
        if(fileName!=null && !fileName.equals("") && address!=null && !address.equals("") && value!=null){
            int setStatus = setGame(fileName,address,value);
            if(setStatus != 0){
                return true;
            }
            return false;
        }
        return false;
    }

    private native int setGame(String fileName,String address,String[] value);
}
