/*
 * Holds everything read from one bid section file as plain maps, lists, JSON strings and a JSON
 * object. The packageId constructor starts every map and list field empty and leaves evaItemData,
 * bidFileData, jsonDate and tenderChapters null. The no-arg constructor creates only fileNodeData,
 * so the other getters return null until a setter runs. Getters hand out the stored collections
 * themselves, so callers that add to them change the model, and setters replace the reference
 * outright, null included.
 */
package cn.com.garsator.model;

import cn.com.garsator.utils.BidXMLUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 读取标段文件数据的model  存放了标段文件所有必要信息
 */
public class BidModel {
    //封装项目信息纯数据
    private String packageId;//用于存放票据箱中 对应文件路径
    private Map<String,String> bidInfoData;//XMLInfo字段及value值
    private Map<String,Map<String,String>> mainPdfDatas;//因为多章节，各章节有自己的pdf信息
    private List<Map<String,String>> fileNodeData;//保存fileNode实例数据集合--fileId的name=="all"的为标记，保存整个文件节点信息
    private List<Map<String,String>> formNodeData;//保存formNode实例数据集合
    private String evaItemData;//保存evaItem实例数据集合
    private List<Map<String,String>> formContentData;//保存formNode+evaItem集合，formNode和EvaItem对应的实例集合
    private List<Map<String,String>> fileOneData; //保存所有的叶子点集合
    private String bidFileData;//用JSON格式保存了标段文件所有节点的所有数据
    private String jsonDate;
    private List<Map<String,String>> titleData;//存放所有父节点表头的集合;
    private Map<String,List<Map<String,String>>> dataList;
    private  List<String>rowType;//表格列的类型 全部为text,checkbox
    private JSONObject tenderChapters;  //标段文件所有章节的内容

    public BidModel(String packageId){
        this.packageId=packageId;
        bidInfoData = new HashMap<String,String>();
        mainPdfDatas = new HashMap<String,Map<String,String>>();
        fileNodeData = new ArrayList<Map<String,String>>();
        formNodeData = new ArrayList<Map<String,String>>();
        formContentData = new ArrayList<Map<String,String>>();
        fileOneData = new ArrayList<Map<String,String>>();
        titleData=new ArrayList<Map<String,String>>();
        dataList=new HashMap<String,List<Map<String,String>>>();
        rowType=new ArrayList<String>();
    }

    public BidModel() {
        fileNodeData = new ArrayList<Map<String,String>>();
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }


    public List<Map<String, String>> getFileNodeData() {
        return fileNodeData;
    }

    public JSONObject getTenderChapters() {
        return tenderChapters;
    }

    public void setTenderChapters(JSONObject tenderChapters) {
        this.tenderChapters = tenderChapters;
    }

    /**
     * Passing null here makes getFileNodeData return null afterwards, even under the no-arg
     * constructor that otherwise provides a list.
     */
    public void setFileNodeData(List<Map<String, String>> fileNodeData) {
        this.fileNodeData = fileNodeData;
    }

    public List<Map<String, String>> getFormNodeData() {
        return formNodeData;
    }

    public void setFormNodeData(List<Map<String, String>> formNodeData) {
        this.formNodeData = formNodeData;
    }

    public String getEvaItemData() {
        return evaItemData;
    }

    public void setEvaItemData(String evaItemData) {
        this.evaItemData = evaItemData;
    }

    public List<Map<String, String>> getFormContentData() {
        return formContentData;
    }

    public void setFormContentData(List<Map<String, String>> formContentData) {
        this.formContentData = formContentData;
    }

    public List<Map<String, String>> getFileOneData() {
        return fileOneData;
    }

    public void setFileOneData(List<Map<String, String>> fileOneData) {
        this.fileOneData = fileOneData;
    }

    public String getBidFileData() {
        return bidFileData;
    }

    public void setBidFileData(String bidFileData) {
        this.bidFileData = bidFileData;
    }

    public String getJsonDate() {
        return jsonDate;
    }

    public void setJsonDate(String jsonDate) {
        this.jsonDate = jsonDate;
    }

    public List<Map<String,String>> getTitleData() {return this.titleData;}

    public void setTitleData(List<Map<String,String>> data) {this.titleData=data;}

    public Map<String,String> getBidInfoData() {
        return bidInfoData;
    }

    public void setBidInfoData(Map<String, String> bidInfoData) {
        this.bidInfoData = bidInfoData;
    }

    public Map<String,List<Map<String,String>>> getDataList() {return this.dataList;}

    public void setDataList(Map<String,List<Map<String,String>>> data) {this.dataList=data;}

    /**
     * Returns the whole chapter map; getMainPdfData picks a single entry from it.
     */
    public Map<String,Map<String,String>> getMainPdfDatas() {
        return mainPdfDatas;
    }

    //pdfUuid 用于获取某章节pdf，不是章节id时取最后遍历到的一项
    public Map<String, String> getMainPdfData(String pdfUuid) {
        // When BidXMLUtil.isPdfCha accepts the id it is used as a direct key, and the result is
        // null if no chapter was stored under it.
        if (BidXMLUtil.isPdfCha(pdfUuid)){
            return mainPdfDatas.get(pdfUuid);
        }else if(mainPdfDatas.size()>0){
            // Walks every entry and keeps the last key seen. With the HashMap the constructor
            // creates, iteration order is unspecified, so with chapters stored as a and b either
            // one may come back, and it need not be the one put last.
            Iterator ite= mainPdfDatas.entrySet().iterator();
            String key="";
            // The loop runs at least once because the map is non-empty here, so key always ends as
            // a real key of the map.
            while(ite.hasNext()){
                Map.Entry entry=(Map.Entry)ite.next();
                key=(String)entry.getKey();
            }
            return mainPdfDatas.get(key);
        }else {
            // A new empty map on each call, never stored, so writes into it do not reach
            // mainPdfDatas.
            return new HashMap<String,String>();
        }
    }


    public void setMainPdfDatas(Map<String,Map<String,String>> mainPdfDatas) {
        this.mainPdfDatas = mainPdfDatas;
    }
    public List<String> getRowType() {return this.rowType;}

    public void setRowType(List<String> data) {this.rowType=data;}

}
