package org.egret.java.LobbyAndroid;

public enum TaskResult
{
    Success,            //成功
    Error,              //失败
    Empty,              //空
    Cancel,             //取消
    Direct,             //比较文件相同
}
