/*
 * Turns calls on StpmApi proxies into HTTP requests. invoke reads the method's Api annotation,
 * builds headers from method and parameter annotations, and looks up the api code in the shared
 * ApiModels map. It then expands each semicolon-separated domain into a full URI with path and
 * query parameters. The URIs are tried in order with a GET or a JSON POST through one
 * RestTemplate, and the response body is parsed by Gson into the method's return type. The first
 * success is returned; each failure is logged and the next domain is tried.
 */
package com.zalnelia.web.auth.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.NotActiveException;
import java.lang.annotation.Annotation;
import java.lang.annotation.AnnotationFormatError;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ApiProxyListener implements InvocationHandler {
    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private ApiModels apiModels;
    private Gson gson = new Gson();
    /**
     * One instance serves every proxied call; the constructor adds a Jackson converter to its
     * message converters.
     */
    private final RestTemplate restTemplate;

    public ApiProxyListener() {
        this.restTemplate = new RestTemplate();
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        converter.setObjectMapper(new ObjectMapper());
        restTemplate.getMessageConverters().add(converter);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A method without Api fails at once with AnnotationFormatError, before any header or URL
        // work.
        Api config =method.getAnnotation(Api.class);
        if(config==null)
            throw new AnnotationFormatError(MessageFormat.format("Method \"{0}\" is not have @Api annotation",method.getName()));
        HttpHeaders headers = getHeaderSetting(method,args);
        // An unknown code raises NotActiveException here, outside the retry loop, so it reaches
        // the caller instead of being logged.
        List<URI> apiUris = getUrl(config.code(),method,args);
        for (URI apiUri : apiUris) {
            try {
                // Verb matching ignores case; a verb other than get or post sends nothing and
                // falls through to the null return.
                if(config.method().toLowerCase().equals("get")){
                    return executeGet(apiUri.toURL().toString(),headers,method.getReturnType());
                }else if(config.method().toLowerCase().equals("post")){
                    Object body = getRequestBody(method,args);
                    return executePost(apiUri.toURL().toString(),headers,body,method.getReturnType());
                }
            }catch (Exception e){
                logger.error("Api call faill at domain: "+apiUri,e);
            }
        }
        // Reached when every domain failed or none was usable; the caller gets null.
        logger.error("No domain provide api \""+config.code()+"\" anymore");
        return null;
    }

    /**
     * Returns the first non-null argument annotated with ApiRequestBody, or null when there is
     * none.
     */
    private Object getRequestBody(Method method,Object[] args){
        Annotation[][] paramsAnnotation = method.getParameterAnnotations();
        if(paramsAnnotation!=null)
        {
            for(int i =0;i<paramsAnnotation.length;i++)
            {
                Annotation[] annotations = paramsAnnotation[i];
                for(Annotation annotation : annotations)
                {
                    if(annotation instanceof ApiRequestBody){
                        if(args[i]!=null)
                            return  args[i];
                    }
                }
            }
        }
        return null;
    }
    private List<URI> getUrl(String code, Method method, Object[] args) throws Throwable {
        Annotation[][] paramsAnnotation = method.getParameterAnnotations();
        ApiModel model = findApiModel(code);
        if(model==null)
            throw new NotActiveException(MessageFormat.format("Api \"{0}\" has been abandoned" ,code));
        // The whole path is lowercased, so placeholders match parameter names regardless of case,
        // and literal path text is sent in lower case too.
        String path = model.getPath().toLowerCase();
        return Arrays.stream(model.getDomain().split(";"))
                .map(domain -> mapDomain(domain,path,args,paramsAnnotation))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
    private URI mapDomain(String domain,String path,Object[] args,Annotation[][] paramsAnnotation){
        try{
            if(domain==null || domain.isEmpty()) return  null;
            URI authUri = new URI(domain);
            UriComponentsBuilder urlBuilder = UriComponentsBuilder.newInstance().uri(authUri);
            MultiValueMap<String,String> queryParams = new LinkedMultiValueMap();
            if(paramsAnnotation!=null)
            {
                for(int i =0;i<paramsAnnotation.length;i++)
                {
                    Annotation[] annotations = paramsAnnotation[i];
                    for(Annotation annotation : annotations)
                    {
                        if(annotation instanceof ApiPathParam){
                            ApiPathParam pathParam =(ApiPathParam) annotation;
                            if(args[i]!=null)
                                path=path.replace("{"+pathParam.value().toLowerCase()+"}",args[i].toString());
                        }else if(annotation instanceof ApiParam){
                            ApiParam param =(ApiParam) annotation;
                            if(args[i]!=null)
                                queryParams.add(param.value(),args[i].toString());
                            else
                                queryParams.add(param.value(),"");
                        }
                    }
                }
            }
            // A repeated query name adds another value rather than replacing the earlier one.
            urlBuilder.queryParams(queryParams);
            urlBuilder.path(path);
            return urlBuilder.build().toUri();
        }catch  ( URISyntaxException e ){
            e.printStackTrace();
        }
        return  null;
    }
    private ApiModel findApiModel(String code){
        if(apiModels.containsKey(code))
            return apiModels.get(code);
        return  null;
    }
    /**
     * Headers are added in order: ApiHeaders entries, then the single ApiHeader, then
     * ApiHeaderParam arguments; add appends, so a repeated name carries several values.
     */
    private HttpHeaders getHeaderSetting(Method method,Object[] args){
        HttpHeaders  httpHeaders  = new HttpHeaders();
        ApiHeaders headersConfig  = method.getAnnotation(ApiHeaders.class);
        ApiHeader headerConfig = method.getAnnotation(ApiHeader.class);
        Annotation[][] paramsAnnotation = method.getParameterAnnotations();
        if(headersConfig!=null)
            for(ApiHeader header :headersConfig.value())
                httpHeaders.add(header.header(),header.headerValue());
        if(headerConfig!=null)
            httpHeaders.add(headerConfig.header(),headerConfig.headerValue());
        if(paramsAnnotation!=null)
        {
            for(int i =0;i<paramsAnnotation.length;i++)
            {
                Annotation[] annotations = paramsAnnotation[i];
                for(Annotation annotation : annotations)
                {
                    if(annotation instanceof ApiHeaderParam){
                        ApiHeaderParam headerParam =(ApiHeaderParam) annotation;
                        if(args[i]!=null)
                           httpHeaders.add(headerParam.value(),args[i].toString());
                        else
                            httpHeaders.add(headerParam.value(),"");
                    }
                }
            }
        }
        return  httpHeaders;
    }

    /**
     * The Content-Type is set on the headers object built once in invoke, so later domains reuse
     * it. The response is read as text and parsed by Gson; any status other than 200, even another
     * 2xx, counts as a failure.
     */
    private Object executePost(String url, HttpHeaders headers,  Object requestBody, Class responseType) throws Exception {
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Object> request = new HttpEntity<>(requestBody, headers);
        ResponseEntity<String> content = restTemplate.exchange(url, HttpMethod.POST, request, String.class);
        int status = content.getStatusCodeValue();
        if ( status != 200 )
            throw new Exception("Server Error");
        return gson.fromJson(content.getBody(), responseType);
    }
    /**
     * Works like executePost but sends no body or Content-Type; the headers alone form the request
     * entity.
     */
    private Object executeGet(String url, HttpHeaders headers,  Class responseType) throws Exception {
        HttpEntity<Object> request = new HttpEntity<>( headers);
        ResponseEntity<String> content = restTemplate.exchange(url, HttpMethod.GET, request, String.class);
        int status = content.getStatusCodeValue();
        if ( status != 200 )
            throw new Exception("Server Error");
        return gson.fromJson(content.getBody(), responseType);
    }
}
