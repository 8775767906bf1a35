// Stand-in for PrivateChatInfo (a private chat message as the server sends it): the fields the project reads, with
// setters so an example can build the messages the server pushes.
package com.bokecc.sdk.mobile.live.pojo;

public class PrivateChatInfo {
    private String fromUserId;
    private String fromUserName;
    private String formUserAvatar;
    private String fromUserRole;
    private String msg;
    private String time;

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFormUserAvatar() {
        return formUserAvatar;
    }

    public void setFormUserAvatar(String formUserAvatar) {
        this.formUserAvatar = formUserAvatar;
    }

    public String getFromUserRole() {
        return fromUserRole;
    }

    public void setFromUserRole(String fromUserRole) {
        this.fromUserRole = fromUserRole;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
