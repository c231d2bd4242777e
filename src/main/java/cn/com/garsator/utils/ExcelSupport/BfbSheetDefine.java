/*
 * Holds the stored settings of one sheet column as a serializable bean. These cover identifiers,
 * display names and width, type and length limits, text flags, formula text, audit users and
 * times, and the parent, level and span data used for multi-level headers. The class has no logic
 * beyond plain accessors, a defensive copy of the creation time, and a toString that prints most
 * fields for logging. Every property can be null, because each is a wrapper type, String or Date
 * with no default, and only the implicit no-argument constructor exists.
 */
package cn.com.garsator.utils.ExcelSupport;

import java.io.Serializable;
import java.util.Date;

/**
 * 总体表格中的某页的列属性定义信息表
 * 
 */
public class BfbSheetDefine implements Serializable {
    /**
     * Numeric properties use Long rather than long, so an unset value stays null, and code that
     * unboxes one into a primitive throws NullPointerException while it is unset.
     */
    private Long id;

    /**
     * This identifier is only stored as a value; nothing in this class resolves it or checks that
     * it refers to anything.
     */
    private Long sheetId;

    private String colCode;

    private String cellName;

    /**
     * This field and the other yes/no-looking properties (isMust, isTotal, isVariable, isLeaf,
     * isDeleted, isJoin, isMerge, isMulHead) are Strings. Callers must compare text rather than
     * test a boolean, and null is a separate state from any value they compare against.
     */
    private String canEdit;

    private String colType;

    /**
     * Length limits are stored exactly as given; no setter checks that they are non-negative or
     * consistent with each other.
     */
    private Long maxLength;

    private Long smallLength;

    private String isMust;

    private String beAccount;

    /**
     * Kept as unparsed text; any structure it has is defined only by the code that reads it.
     */
    private String options;

    private String isTotal;

    private String isVariable;

    private String isLeaf;

    private Long createUserId;

    /**
     * Of the two Date fields, only this one is copied by its getter and setter.
     */
    private Date createTime;

    private Long updateUserId;

    private Date updateTime;

    private String isDeleted;

    private String cellType;

    private Long lineNum;

    private String currencyType;

    private String currencyUnit;

    private String isJoin;

    private String relatedWay;

    private Long showOrder;

    /**
     * The formula text, its companion identifier string and the mode are all opaque Strings here;
     * this class neither parses nor evaluates them.
     */
    private String computalFormulas;

    private String computalFormulasUuid;

    private String formulasMode;

    private String relatedFieldid;

    /**
     * The width is a String, not a number, so callers must parse it before doing arithmetic, and a
     * malformed value only fails in that caller.
     */
    private String cellWidth;

    private String cellNameEn;

    private String isMerge;

    private String businessProperty;

    private String fieldSource;

    private String hiddenField;
    
    /**
     * 用以区分是否是多级表头
     */
    private String isMulHead;
    
    /**
     * 父表头的colcode
     */
    private String parentCode;
    
    /**
     * 表头级别
     */
    private String levelNum;
    
    /**
     * 跨几行
     */
    private String rowspan;
    
    /**
     * 跨几列
     */
    private String colspan;

    /**
     * Java serialization compares this value when reading an object back, and a mismatch throws
     * InvalidClassException. Keeping it at 1 lets previously written forms load after compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }

    public String getColCode() {
        return colCode;
    }
    
    public String getIsMulHead() {
        return isMulHead;
    }
    
    public void setIsMulHead(String isMulHead) {
        this.isMulHead = isMulHead;
    }
    
    public String getParentCode() {
        return parentCode;
    }
    
    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }
    
    /**
     * The level and span values are Strings, so code that builds merged header cells must parse
     * them; a null or non-numeric value fails there, not in these accessors.
     */
    public String getLevelNum() {
        return levelNum;
    }
    
    public void setLevelNum(String levelNum) {
        this.levelNum = levelNum;
    }
    
    public String getRowspan() {
        return rowspan;
    }
    
    public void setRowspan(String rowspan) {
        this.rowspan = rowspan;
    }
    
    public String getColspan() {
        return colspan;
    }
    
    public void setColspan(String colspan) {
        this.colspan = colspan;
    }
    
    public void setColCode(String colCode) {
        this.colCode = colCode;
    }

    public String getCellName() {
        return cellName;
    }

    public void setCellName(String cellName) {
        this.cellName = cellName;
    }

    public String getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(String canEdit) {
        this.canEdit = canEdit;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public Long getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Long maxLength) {
        this.maxLength = maxLength;
    }

    public Long getSmallLength() {
        return smallLength;
    }

    public void setSmallLength(Long smallLength) {
        this.smallLength = smallLength;
    }

    public String getIsMust() {
        return isMust;
    }

    public void setIsMust(String isMust) {
        this.isMust = isMust;
    }

    public String getBeAccount() {
        return beAccount;
    }

    public void setBeAccount(String beAccount) {
        this.beAccount = beAccount;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getIsTotal() {
        return isTotal;
    }

    public void setIsTotal(String isTotal) {
        this.isTotal = isTotal;
    }

    public String getIsVariable() {
        return isVariable;
    }

    public void setIsVariable(String isVariable) {
        this.isVariable = isVariable;
    }

    public String getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(String isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Long getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
    }

    /**
     * Returns a fresh copy, so a caller that mutates the returned Date cannot alter the stored
     * creation time; a null field is returned as null.
     */
    public Date getCreateTime() {
        return createTime == null ? null : (Date) createTime.clone();
    }

    /**
     * Stores a copy of the argument, so later changes to the caller's Date object do not reach
     * this field; passing null clears it.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime == null ? null : (Date) createTime.clone();
    }

    public Long getUpdateUserId() {
        return updateUserId;
    }

    public void setUpdateUserId(Long updateUserId) {
        this.updateUserId = updateUserId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public Long getLineNum() {
        return lineNum;
    }

    public void setLineNum(Long lineNum) {
        this.lineNum = lineNum;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public String getCurrencyUnit() {
        return currencyUnit;
    }

    public void setCurrencyUnit(String currencyUnit) {
        this.currencyUnit = currencyUnit;
    }

    public String getIsJoin() {
        return isJoin;
    }

    public void setIsJoin(String isJoin) {
        this.isJoin = isJoin;
    }

    public String getRelatedWay() {
        return relatedWay;
    }

    public void setRelatedWay(String relatedWay) {
        this.relatedWay = relatedWay;
    }

    public Long getShowOrder() {
        return showOrder;
    }

    public void setShowOrder(Long showOrder) {
        this.showOrder = showOrder;
    }

    public String getComputalFormulas() {
        return computalFormulas;
    }

    public void setComputalFormulas(String computalFormulas) {
        this.computalFormulas = computalFormulas;
    }

    public String getComputalFormulasUuid() {
        return computalFormulasUuid;
    }

    public void setComputalFormulasUuid(String computalFormulasUuid) {
        this.computalFormulasUuid = computalFormulasUuid;
    }

    public String getFormulasMode() {
        return formulasMode;
    }

    public void setFormulasMode(String formulasMode) {
        this.formulasMode = formulasMode;
    }

    public String getRelatedFieldid() {
        return relatedFieldid;
    }

    public void setRelatedFieldid(String relatedFieldid) {
        this.relatedFieldid = relatedFieldid;
    }

    public String getCellWidth() {
        return cellWidth;
    }

    public void setCellWidth(String cellWidth) {
        this.cellWidth = cellWidth;
    }

    public String getCellNameEn() {
        return cellNameEn;
    }

    public void setCellNameEn(String cellNameEn) {
        this.cellNameEn = cellNameEn;
    }

    public String getIsMerge() {
        return isMerge;
    }

    public void setIsMerge(String isMerge) {
        this.isMerge = isMerge;
    }

    public String getBusinessProperty() {
        return businessProperty;
    }

    public void setBusinessProperty(String businessProperty) {
        this.businessProperty = businessProperty;
    }

    public String getFieldSource() {
        return fieldSource;
    }

    public void setFieldSource(String fieldSource) {
        this.fieldSource = fieldSource;
    }

    public String getHiddenField() {
        return hiddenField;
    }

    public void setHiddenField(String hiddenField) {
        this.hiddenField = hiddenField;
    }

    @Override
    public String toString() {
        // Builds a single-line description: the simple class name, the hash code, and then each
        // field from id through hiddenField in declaration order. A null field is appended as the
        // text null.
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(" [");
        // hashCode is not overridden in this class, so this is Object's identity-based hash. Two
        // instances with equal field values usually print different numbers, which lets log lines
        // tell them apart.
        sb.append("Hash = ").append(hashCode());
        sb.append(", id=").append(id);
        sb.append(", sheetId=").append(sheetId);
        sb.append(", colCode=").append(colCode);
        sb.append(", cellName=").append(cellName);
        sb.append(", canEdit=").append(canEdit);
        sb.append(", colType=").append(colType);
        sb.append(", maxLength=").append(maxLength);
        sb.append(", smallLength=").append(smallLength);
        sb.append(", isMust=").append(isMust);
        sb.append(", beAccount=").append(beAccount);
        sb.append(", options=").append(options);
        sb.append(", isTotal=").append(isTotal);
        sb.append(", isVariable=").append(isVariable);
        sb.append(", isLeaf=").append(isLeaf);
        sb.append(", createUserId=").append(createUserId);
        // The field is read directly rather than through its copying getter; that makes no
        // difference here because only its text is appended.
        sb.append(", createTime=").append(createTime);
        sb.append(", updateUserId=").append(updateUserId);
        sb.append(", updateTime=").append(updateTime);
        sb.append(", isDeleted=").append(isDeleted);
        sb.append(", cellType=").append(cellType);
        sb.append(", lineNum=").append(lineNum);
        sb.append(", currencyType=").append(currencyType);
        sb.append(", currencyUnit=").append(currencyUnit);
        sb.append(", isJoin=").append(isJoin);
        sb.append(", relatedWay=").append(relatedWay);
        sb.append(", showOrder=").append(showOrder);
        sb.append(", computalFormulas=").append(computalFormulas);
        sb.append(", computalFormulasUuid=").append(computalFormulasUuid);
        sb.append(", formulasMode=").append(formulasMode);
        sb.append(", relatedFieldid=").append(relatedFieldid);
        sb.append(", cellWidth=").append(cellWidth);
        sb.append(", cellNameEn=").append(cellNameEn);
        sb.append(", isMerge=").append(isMerge);
        sb.append(", businessProperty=").append(businessProperty);
        sb.append(", fieldSource=").append(fieldSource);
        sb.append(", hiddenField=").append(hiddenField);
        // The constant is appended as well, so every output ends with serialVersionUID=1 before
        // the closing bracket. The header fields isMulHead, parentCode, levelNum, rowspan and
        // colspan are not appended and do not appear in the text.
        sb.append(", serialVersionUID=").append(serialVersionUID);
        sb.append("]");
        return sb.toString();
    }
}
