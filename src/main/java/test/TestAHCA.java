/*
 * Exercises a local HTTP service for a USB key and then a remote verification service from the
 * command line. main runs ukeyLogin, getEncCert, sign, encryptData, decryptData and verifyLogin in
 * that order, and each step runs only when the previous JSON reply has retCode "0". Every local
 * request is a form-encoded POST made by sendPost, which returns the first line of the reply, or
 * null after a caught error. The static fields are the shared state: ukeyLogin sets signType and
 * strData, main sets signData and certdata from the login reply, and verifyLogin reads all four.
 */
package test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class TestAHCA {

	/**
	 * These fields are filled during step 1 and read by verifyLogin, so they must be set before it
	 * runs.
	 */
	private static String  signType;
	private static  String signData;
	private static  String certdata;
	private static  String strData;
	
	public static void main(String[] args) throws Exception {
		
		/*
		 * 二级POST协议测试顺序:ukeyLogin->getEncCert->sign->encryptData->decryptData->verifyLogin
		 */
		
		//1.证书登录
		String result2=ukeyLogin();
        // Each reply is parsed as JSON, and retCode "0" is the only value that lets the chain
        // continue.
        JSONObject json= JSONObject.fromObject(result2);
        String retCode=json.getString("retCode");
        if(retCode!=null&&retCode.equals("0"))
        {
        	System.out.println("签名结果:");
			// If the reply has no such key, String.valueOf turns the null from json.get into the
			// text "null".
			signData=String.valueOf(json.get("authdata"));
			System.out.println(signData);
			
			System.out.println("证书信息:");
			certdata=String.valueOf(json.get("certdata"));
			System.out.println(certdata);
			
			System.out.println("UKEY硬件序列号:");
			System.out.println(json.get("keysn"));
			System.out.println("");
			System.out.println("");
			System.out.println("");
			
			//2.获取加密证书
			String result4=getEncCert();
			json= JSONObject.fromObject(result4);
			retCode=json.getString("retCode");
			// The encryption certificate from step 2 is kept here so step 4 can encrypt to it.
			String certpem=null;
	        if(retCode!=null&&retCode.equals("0"))
	        {
	        	System.out.println("加密证书信息:");
	        	certpem=String.valueOf(json.get("certinfo"));
	        	System.out.println(certpem);
	        	System.out.println("");
				System.out.println("");
				System.out.println("");
	        	
				//3.签名
				String result6=sign();
				json= JSONObject.fromObject(result6);
				retCode=json.getString("retCode");
		        if(retCode!=null&&retCode.equals("0"))
		        {
		        	System.out.println("签名结果:");
		        	System.out.println(json.get("authdata"));
		        	System.out.println("");
					System.out.println("");
					System.out.println("");
					
					//4.加密
					String result9=encryptData(certpem);
					json= JSONObject.fromObject(result9);
					retCode=json.getString("retCode");
					String encData=null;
			        if(retCode!=null&&retCode.equals("0"))
			        {
			        	System.out.println("加密结果:");
			        	encData=String.valueOf(json.get("encData"));
			        	System.out.println(encData);
			        	System.out.println("");
						System.out.println("");
						System.out.println("");
			        	
						//5.解密
						String result10=decryptData(encData);
						json= JSONObject.fromObject(result10);
						retCode=json.getString("retCode");
				        if(retCode!=null&&retCode.equals("0"))
				        {
				        	System.out.println("解密结果:");
				        	System.out.println(json.get("DecData"));
				        	System.out.println("");
							System.out.println("");
							System.out.println("");
				        	
				        	//6.平台证书合法性认证
				        	verifyLogin();
				        }
			        }
		        }
	        }		
        }
	}
	
	
	/**
	 * The form values are plain alphanumerics, so they are not URL-encoded. As a side effect, it
	 * records AuthType and srcData for verifyLogin.
	 */
	public static String ukeyLogin() throws Exception {
	
		String label="SOF_Auth";
		String Pwd="123456";//UKEY密码
		String srcData="1234567890";//请求认证的数据
		String AuthType="P1";
		String post="label="+label+"&Srcdata="+srcData+"&Pwd="+Pwd+"&AuthType="+AuthType;
		String result = sendPost("http://127.0.0.1:51559/mongoose", post);
		System.out.println("证书登录请求成功，完整返回结果如下：");
		System.out.println(result);
		signType=AuthType;
		strData=srcData;
		return result;
	}
	
	public static String getEncCert() throws Exception {
		String label="SOF_GetCertInfoA";
		// certType 0 requests the encryption certificate, not the signing certificate.
		String certType="0";//0:加密证书
		String post="label="+label+"&certType="+certType;
		String result = sendPost("http://127.0.0.1:51559/mongoose", post);
		System.out.println("获取加密证书请求成功，完整返回结果如下：");
		System.out.println(result);
		return result;
	}
	
	
	public static String sign() throws Exception {
		String label="SOF_SignAfterLogin";
		String AuthType="P1";
		String Src="1234567890";
	    String post="label="+label+"&AuthType="+AuthType+"&Src="+Src;
		String result = sendPost("http://127.0.0.1:51559/mongoose", post);
		System.out.println("客户端UKEY签名请求成功，完整返回结果如下：");
		System.out.println(result);
		return result;
	}
	
	public static String encryptData(String certpem) throws Exception {
		String label="SOF_Encrpyt";
		String content="123456789";//请求加密的数据
		// The PEM text is URL-encoded because it can contain '+', '/', '=' and line breaks, which
		// would otherwise corrupt the form body.
		String post="label="+label+"&srcdata="+content+"&certpem="+URLEncoder.encode(certpem,"utf-8");
		String result = sendPost("http://127.0.0.1:51559/mongoose", post);
		System.out.println("客户端UKEY加密请求成功，完整返回结果如下：");
		System.out.println(result);
		return result;
	}
	
	
	public static String decryptData(String encData) throws Exception {
		String label="SOF_DecryptEx";
		String Passwd="123456";//key密码
		String EncData=encData;
		String post="label="+label+"&Passwd="+Passwd+"&EncData="+URLEncoder.encode(EncData,"utf-8");
		String result = sendPost("http://127.0.0.1:51559/mongoose", post);
		System.out.println("客户端UKEY解密请求成功，完整返回结果如下：");
		System.out.println(result);
		return result;
	}
	
	/**
	 * Reads the base URL from the system property ahca.svsUrl, falling back to a default. signType
	 * "P1" switches to the verifyAuthP1 endpoint. If signType is still null, the resulting
	 * exception is caught and printed.
	 */
	public static void verifyLogin(){

		try {
			String svsUrl=System.getProperty("ahca.svsUrl", "http://203.0.113.10:8881");
			String strSOAPServer=svsUrl+"/svsapi/api/verifyAuth";
			if(signType.equals("P1")){
				strSOAPServer=svsUrl+"/svsapi/api/verifyAuthP1";
			}
			
			Map<String,String> map=new HashMap<String, String>();
			Map<String,String> map2=new HashMap<String, String>();
			
			map.put("signData", signData);
			map.put("strCert", certdata);
			map.put("strData",strData);
			// The request body is double-wrapped: the inner map is serialised to a string and
			// stored under "data". The result looks like {"data":"{\"signData\":...}"}.
			map2.put("data",JSONObject.fromObject(map).toString());
			
			String postdata=JSONObject.fromObject(map2).toString();
			
			HttpPost httpPost=new HttpPost(strSOAPServer);
			
			httpPost.addHeader("Content-Type", "application/json;charset=UTF-8");
			
			StringEntity se=new StringEntity(postdata,"utf-8");
			se.setContentType("text/json");
			se.setContentEncoding(new BasicHeader("Content-Type","application/json;charset=UTF-8"));
						
			httpPost.setEntity(se);

			HttpClient httpClient = HttpClientBuilder.create().build();
			
			
			HttpResponse httpResponse =httpClient.execute(httpPost);
			
			String result=EntityUtils.toString(httpResponse.getEntity());
			
			JSONObject jo=JSONObject.fromObject(result);
			
			// The response wraps its payload the same way, as a JSON string under "data". respCode
			// "00" means the verification succeeded.
			JSONObject jo2=JSONObject.fromObject(jo.getString("data"));
						
			if(jo2.getString("respCode").equals("00")){
				System.out.println("认证成功");
			}else{
				System.out.println("认证失败："+jo2.getString("detailRespMsg"));
			}
			System.out.println("");
			System.out.println("");
			System.out.println("");

		    } catch (Exception e) {
			e.printStackTrace();

		}

	}
	
	/**
	 * Sends param as a UTF-8 form body with a trailing "&", and println also adds a line
	 * terminator. Only the first line of the reply is returned. MalformedURLException,
	 * UnsupportedEncodingException and IOException are caught, and in those cases the method
	 * returns null.
	 */
	public static String sendPost(String url0, String param) {
		try {
		
			URL url = new URL(url0);
			
			HttpURLConnection connection=(HttpURLConnection) url.openConnection();
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			//这里以post方式传参
			connection.setRequestMethod("POST");
			
			connection.setUseCaches(false);
			
			connection.setInstanceFollowRedirects(true);
			
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			
			// connect is called before the body is written. Closing the writer sends the body, and
			// getInputStream then waits for the reply.
			connection.connect();
			
			PrintWriter out =new PrintWriter(new OutputStreamWriter(connection.getOutputStream(),"utf-8"));
			
			out.println(param+"&");
			
			out.close();
			
			out.flush();
			
			BufferedReader reader =new BufferedReader(new InputStreamReader(connection.getInputStream()));
			
			StringBuffer sb =new StringBuffer("");
			
			//读取从服务器端返回的第一行内容
			String lines =new String(reader.readLine().getBytes(),"utf-8");
			sb.append(lines);
			
			
			connection.disconnect();
			
			reader.close();
			
			return sb.toString();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;		
	}

}
