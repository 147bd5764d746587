// Stand-in for the Qiyu customer-service SDK (a chat service, not rebuilt): only the members the
// plug-ins call.
package com.qiyukf.unicorn.api;

public class ConsultSource {

    public final String uri;
    public final String title;
    public final String custom;
    public long faqGroupId;
    public long groupTmpId;
    public long staffId;
    public long groupId;
    public long robotId;
    public boolean robotFirst;
    public String robotWelcomeMsgId;
    public int vipLevel;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
