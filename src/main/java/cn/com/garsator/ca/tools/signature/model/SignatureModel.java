/*
 * Carries the inputs for signing one PDF: the PDF path, a pfx file path, a keyword, an image path,
 * a reason, and an optional timestamp-server URL, account and password. The nested Builder takes
 * the four required values in its constructor and lets the optional ones be set through chained
 * calls. build() then copies them into an immutable SignatureModel, whose getters only return the
 * stored values.
 */
package cn.com.garsator.ca.tools.signature.model;

public class SignatureModel {

    private final String pdfFilePath;//pdf文件路径
    private final String signatureFilePath;//pfx文件路径
    private final String keyword;//关键字
    private final String imagePath;//图片文件地址
    private final String reason;//签名原因
    private final String tsaUrl;//时间戳服务器地址(可为空)
    private final String tsaAccnt;//时间戳用户名(可为空)
    private final String tsaPassw;//时间戳密码(可为空)

    /**
     * Private, so instances come only from Builder.build(); copies every builder field, so
     * optional fields never set on the builder stay null here.
     */
    private SignatureModel(Builder builder) {
        this.pdfFilePath = builder.pdfFilePath;
        this.signatureFilePath = builder.signatureFilePath;
        this.keyword = builder.keyword;
        this.imagePath = builder.imagePath;
        this.reason = builder.reason;
        this.tsaUrl = builder.tsaUrl;
        this.tsaAccnt = builder.tsaAccnt;
        this.tsaPassw = builder.tsaPassw;
    }

    public String getPdfFilePath() {
        return pdfFilePath;
    }

    public String getSignatureFilePath() {
        return signatureFilePath;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getReason() {
        return reason;
    }

    public String getTsaUrl() {
        return tsaUrl;
    }

    public String getTsaAccnt() {
        return tsaAccnt;
    }

    public String getTsaPassw() {
        return tsaPassw;
    }

    public static class Builder {
        private final String pdfFilePath;//pdf文件路径
        private final String signatureFilePath;//pfx文件路径
        private final String keyword;//关键字
        private final String imagePath;//图片文件地址
        private String reason;//签名原因
        private String tsaUrl;//时间戳服务器地址(可为空)
        private String tsaAccnt;//时间戳用户名(可为空)
        private String tsaPassw;//时间戳密码(可为空)

        /**
         * No argument is checked here; null or empty values pass straight into the model.
         */
        public Builder(String pdfFilePath, String signatureFilePath, String keyword, String imagePath) {
            this.pdfFilePath = pdfFilePath;
            this.signatureFilePath = signatureFilePath;
            this.keyword = keyword;
            this.imagePath = imagePath;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder tsaUrl(String tsaUrl) {
            this.tsaUrl = tsaUrl;
            return this;
        }

        public Builder tsaAccnt(String tsaAccnt) {
            this.tsaAccnt = tsaAccnt;
            return this;
        }

        public Builder tsaPassw(String tsaPassw) {
            this.tsaPassw = tsaPassw;
            return this;
        }

        /**
         * Each call returns a new model from the builder's current values, so a builder can be
         * reused, and later setter calls do not change models already built.
         */
        public SignatureModel build() {
            return new SignatureModel(this);
        }
    }
}
