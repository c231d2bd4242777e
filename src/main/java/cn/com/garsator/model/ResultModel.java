/*
 * Carries the outcome of a scan as a success flag and a message, with plain accessors and no
 * further logic.
 */
package cn.com.garsator.model;

/**
 *
 * @ClassName: ResultModel
 * @Description: 扫码结果返回
 *
 */
public class ResultModel {

    private boolean suceess;

    private String message;

    public boolean isSuceess() {
        return suceess;
    }

    public void setSuceess(boolean suceess) {
        this.suceess = suceess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
