package stubs.activex;

/*
 * STAND-IN for the iWebPDF reader control (ProgID iWebPDF.PDFReader), hosted through SWT OLE by
 * utils/GFAPDFSignUtil. Display properties ShowTools, ShowMarks, ShowState, ShowSides, ShowMenus,
 * ShowDigitalSignature are kept; WebOpenLocalFile(path) opens a PDF and answers its page count (0 and the last
 * error set when the file is not a readable PDF).
 */

public class WebPdfReaderCtrl extends ComControl {

    private static final String[] NAMES = {"ShowTools", "ShowMarks", "ShowState", "ShowSides", "ShowMenus",
            "ShowDigitalSignature", "WebOpenLocalFile"};

    private String openPath;

    @Override
    protected String[] names() {
        return NAMES;
    }

    @Override
    protected Object call(String name, Object[] args) throws Exception {
        if ("WebOpenLocalFile".equals(name)) {
            byte[] doc;
            try {
                doc = PdfStamps.read(str(args, 0));
            } catch (Exception e) {
                openPath = null;
                return fail(0, "打开文件失败：" + str(args, 0));
            }
            openPath = str(args, 0);
            ok();
            return PdfStamps.pages(doc);
        }
        // property read through a call
        return getProperty(name);
    }
}
