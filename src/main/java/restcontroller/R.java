package restcontroller;

import common.Controller;
import common.annotation.API;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import org.reflections.Reflections;

public class R {
    public static void main(String[] args) throws Exception {
        new R().IdCheck();
    }

    public void IdCheck() throws Exception {
        boolean haserr = false;

        ArrayList<Class> classlist = new ArrayList<>();
        Reflections reflections = new Reflections("restcontroller");
        Set<Class<? extends Controller>> subTypes = reflections.getSubTypesOf(Controller.class);
        for(Class<? extends Controller> clazz : subTypes) {
            Method[] methods = clazz.getDeclaredMethods();
            for(Method method : methods) {
                if(method.isAnnotationPresent(API.class)) {
                    API api = method.getAnnotation(API.class);
                    Class apiversion = api.apiversion();

                    //注意排除默认值
                    if(!apiversion.getName().equals("restcontroller.R")) {
                        if (!classlist.contains(apiversion)) {
                            classlist.add(apiversion);
                        }else {
                            System.err.println(apiversion+"被重复使用");
                            haserr=true;
                        }
                    }
                }
            }
        }

        //检查遗漏
        try {
            // 通过名称加载类
            Class RClass = Class.forName("restcontroller.R");

            // 获取内部类
            Class[] innerClasses = RClass.getDeclaredClasses();
            for (Class innerClass : innerClasses) {
                Class[] versionClasses = innerClass.getDeclaredClasses();
                for(Class versionClass:versionClasses){
                    if(!classlist.contains(versionClass)){
                        System.err.println(innerClass.getSimpleName()+" 没有被使用！");
                        haserr=true;
                    }
                }
                //是否配置了版本信息
                if(versionClasses.length==0){
                    System.err.println(innerClass.getSimpleName()+" 没有版本信息！");
                    haserr=true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(haserr){
            throw new Exception("存在错误的接口ID");
        }
    }

    public class ID10000100{
        public class v1{

        }
    }
    public class ID10000101{
        public class v1{

        }
    }
    public class ID10000201{
        public class v1{

        }
    }
    public class ID10000301{
        public class v1{

        }
    }
    public class ID10000401{
        public class v1{

        }
    }
    public class ID10000501{
        public class v1{

        }
    }
    public class ID10000601{
        public class v1{

        }
    }
    public class ID10000701{
        public class v1{

        }
    }
    public class ID10000801{
        public class v1{

        }
    }
    public class ID10000901{
        public class v1{

        }
    }
    public class ID10001001{
        public class v1{

        }
    }
    public class ID10001101{
        public class v1{

        }
    }
    public class ID10001201{
        public class v1{

        }
    }
    public class ID10001301{
        public class v1{

        }
    }
    public class ID10001401{
        public class v1{

        }
    }
    public class ID10001501{
        public class v1{

        }
    }
    public class ID10001601{
        public class v1{

        }
    }
    public class ID10001701{
        public class v1{

        }
    }
    public class ID10001801{
        public class v1{

        }
    }
    public class ID10001901{
        public class v1{

        }
    }
    public class ID10002001{
        public class v1{

        }
    }
    public class ID10002101{
        public class v1{

        }
    }
    public class ID10002201{
        public class v1{

        }
    }
    public class ID10002301{
        public class v1{

        }
    }
    public class ID10002401{
        public class v1{

        }
    }
    public class ID10002501{
        public class v1{

        }
    }
    public class ID10002601{
        public class v1{

        }
    }
    public class ID10002701{
        public class v1{

        }
    }
    public class ID10002801{
        public class v1{

        }
    }
    public class ID10002901{
        public class v1{

        }
    }
    public class ID10003001{
        public class v1{

        }
    }
    public class ID10003101{
        public class v1{

        }
    }
    public class ID10003201{
        public class v1{

        }
    }
    public class ID10003301{
        public class v1{

        }
    }
    public class ID10003401{
        public class v1{

        }
    }
    public class ID10003601{
        public class v1{

        }
    }
    public class ID10003701{
        public class v1{

        }
    }
    public class ID10003801{
        public class v1{

        }
    }
    public class ID10003901{
        public class v1{

        }
    }
    public class ID10004001{
        public class v1{

        }
    }
    public class ID10004101{
        public class v1{

        }
    }
    public class ID10004201{
        public class v1{

        }
    }
    public class ID10004301{
        public class v1{

        }
    }
    public class ID10004401{
        public class v1{

        }
    }
    public class ID10004501{
        public class v1{

        }
    }
    public class ID10004601{
        public class v1{

        }
    }
    public class ID10004801{
        public class v1{

        }
    }
    public class ID10004901{
        public class v1{

        }
    }
    public class ID10005001{
        public class v1{

        }
    }
    public class ID10005101{
        public class v1{

        }
    }
    public class ID10005201{
        public class v1{

        }
    }
    public class ID10005301{
        public class v1{

        }
    }
    public class ID10005401{
        public class v1{

        }
    }
    public class ID10005501{
        public class v1{

        }
    }
    public class ID10005601{
        public class v1{

        }
    }
    public class ID10005701{
        public class v1{

        }
    }
    public class ID10005801{
        public class v1{

        }
    }
    public class ID10005901{
        public class v1{

        }
    }
    public class ID10006001{
        public class v1{

        }
    }
    public class ID10006101{
        public class v1{

        }
    }
    public class ID10006201{
        public class v1{

        }
    }
    public class ID10006301{
        public class v1{

        }
    }
    public class ID10006401{
        public class v1{

        }
    }
    public class ID10006501{
        public class v1{

        }
    }
    public class ID10006601{
        public class v1{

        }
    }
    public class ID10006701{
        public class v1{

        }
    }
    public class ID10006801{
        public class v1{

        }
    }
    public class ID10006901{
        public class v1{

        }
    }
    public class ID10007001{
        public class v1{

        }
    }
    public class ID10007101{
        public class v1{

        }
    }
    public class ID10007201{
        public class v1{

        }
    }
    public class ID10007301{
        public class v1{

        }
    }
    public class ID10007401{
        public class v1{

        }
    }
    public class ID10007501{
        public class v1{

        }
    }
    public class ID10007601{
        public class v1{

        }
    }
    public class ID10007701{
        public class v1{

        }
    }
    public class ID10007801{
        public class v1{

        }
    }
    public class ID10007901{
        public class v1{

        }
    }
    public class ID10008001{
        public class v1{

        }
    }
    public class ID10008101{
        public class v1{

        }
    }
    public class ID10008201{
        public class v1{

        }
    }
    public class ID10008301{
        public class v1{

        }
    }
    public class ID10008401{
        public class v1{

        }
    }
    public class ID10008501{
        public class v1{

        }
    }
    public class ID10008601{
        public class v1{

        }
    }
    public class ID10008701{
        public class v1{

        }
    }
    public class ID10008801{
        public class v1{

        }
    }
    public class ID10008901{
        public class v1{

        }
    }
    public class ID10009001{
        public class v1{

        }
    }
    public class ID10009101{
        public class v1{

        }
    }
    public class ID10009201{
        public class v1{

        }
    }
    public class ID10009301{
        public class v1{

        }
    }
    public class ID10009401{
        public class v1{

        }
    }
    public class ID10009501{
        public class v1{

        }
    }
    public class ID10009601{
        public class v1{

        }
    }
    public class ID10009701{
        public class v1{

        }
    }
    public class ID10009801{
        public class v1{

        }
    }
    public class ID10009901{
        public class v1{

        }
    }
    public class ID10010001{
        public class v1{

        }
    }
    public class ID10010101{
        public class v1{

        }
    }
    public class ID10010201{
        public class v1{

        }
    }
    public class ID10010301{
        public class v1{

        }
    }
    public class ID10010401{
        public class v1{

        }
    }
    public class ID10010501{
        public class v1{

        }
    }
    public class ID10010601{
        public class v1{

        }
    }
    public class ID10010701{
        public class v1{

        }
    }
    public class ID10010801{
        public class v1{

        }
    }
    public class ID10010901{
        public class v1{

        }
    }
    public class ID10011001{
        public class v1{

        }
    }
    public class ID10011101{
        public class v1{

        }
    }
    public class ID10011201{
        public class v1{

        }
    }
    public class ID10011301{
        public class v1{

        }
    }
    public class ID10011401{
        public class v1{

        }
    }
    public class ID10011501{
        public class v1{

        }
    }
    public class ID10011601{
        public class v1{

        }
    }
    public class ID10011701{
        public class v1{

        }
    }
    public class ID10011801{
        public class v1{

        }
    }
    public class ID10011901{
        public class v1{

        }
    }
    public class ID10012001{
        public class v1{

        }
    }
    public class ID10012101{
        public class v1{

        }
    }
    public class ID10012201{
        public class v1{

        }
    }
    public class ID10012301{
        public class v1{

        }
    }
    public class ID10012401{
        public class v1{

        }
    }
    public class ID10012501{
        public class v1{

        }
    }
    public class ID10012601{
        public class v1{

        }
    }
    public class ID10012701{
        public class v1{

        }
    }
    public class ID10012801{
        public class v1{

        }
    }
    public class ID10012901{
        public class v1{

        }
    }
    public class ID10013001{
        public class v1{

        }
    }
    public class ID10013101{
        public class v1{

        }
    }
    public class ID10013201{
        public class v1{

        }
    }
    public class ID10013301{
        public class v1{

        }
    }
    public class ID10013401{
        public class v1{

        }
    }
    public class ID10013501{
        public class v1{

        }
    }
    public class ID10013601{
        public class v1{

        }
    }
    public class ID10013701{
        public class v1{

        }
    }
    public class ID10013801{
        public class v1{

        }
    }
    public class ID10013901{
        public class v1{

        }
    }
    public class ID10014001{
        public class v1{

        }
    }
    public class ID10014101{
        public class v1{

        }
    }
    public class ID10014201{
        public class v1{

        }
    }
    public class ID10014301{
        public class v1{

        }
    }
    public class ID10014401{
        public class v1{

        }
    }
    public class ID10014501{
        public class v1{

        }
    }
    public class ID10014601{
        public class v1{

        }
    }
    public class ID10014701{
        public class v1{

        }
    }
    public class ID10014801{
        public class v1{

        }
    }
    public class ID10014901{
        public class v1{

        }
    }
    public class ID10015001{
        public class v1{

        }
    }
    public class ID10015101{
        public class v1{

        }
    }
    public class ID10015201{
        public class v1{

        }
    }
    public class ID10015301{
        public class v1{

        }
    }
    public class ID10015401{
        public class v1{

        }
    }
    public class ID10015501{
        public class v1{

        }
    }
    public class ID10015601{
        public class v1{

        }
    }
    public class ID10015701{
        public class v1{

        }
    }
    public class ID10015801{
        public class v1{

        }
    }
    public class ID10015901{
        public class v1{

        }
    }
    public class ID10016001{
        public class v1{

        }
    }
    public class ID10016101{
        public class v1{

        }
    }
    public class ID10016201{
        public class v1{

        }
    }
    public class ID10016301{
        public class v1{

        }
    }
    public class ID10016401{
        public class v1{

        }
    }
    public class ID10016501{
        public class v1{

        }
    }
    public class ID10016601{
        public class v1{

        }
    }
    public class ID10016701{
        public class v1{

        }
    }
    public class ID10016801{
        public class v1{

        }
    }
    public class ID10016901{
        public class v1{

        }
    }
    public class ID10017001{
        public class v1{

        }
    }
    public class ID10017101{
        public class v1{

        }
    }
    public class ID10017201{
        public class v1{

        }
    }
    public class ID10017301{
        public class v1{

        }
    }
    public class ID10017501{
        public class v1{

        }
    }
    public class ID10017601{
        public class v1{

        }
    }
    public class ID10017701{
        public class v1{

        }
    }
    public class ID10017801{
        public class v1{

        }
    }
    public class ID10017901{
        public class v1{

        }
    }
    public class ID10018001{
        public class v1{

        }
    }
    public class ID10018101{
        public class v1{

        }
    }
    public class ID10018201{
        public class v1{

        }
    }
    public class ID10018301{
        public class v1{

        }
    }
    public class ID10018401{
        public class v1{

        }
    }
    public class ID10018501{
        public class v1{

        }
    }
    public class ID10018601{
        public class v1{

        }
    }
    public class ID10018701{
        public class v1{

        }
    }
    public class ID10018801{
        public class v1{

        }
    }
    public class ID10018901{
        public class v1{

        }
    }
    public class ID10019001{
        public class v1{

        }
    }
    public class ID10019101{
        public class v1{

        }
    }
    public class ID10019201{
        public class v1{

        }
    }
    public class ID10019301{
        public class v1{

        }
    }
    public class ID10019401{
        public class v1{

        }
    }
    public class ID10019501{
        public class v1{

        }
    }
    public class ID10019601{
        public class v1{

        }
    }
    public class ID10019701{
        public class v1{

        }
    }
    public class ID10019801{
        public class v1{

        }
    }
    public class ID10019901{
        public class v1{

        }
    }
    public class ID10020001{
        public class v1{

        }
    }
    public class ID10020101{
        public class v1{

        }
    }
    public class ID10020201{
        public class v1{

        }
    }
    public class ID10020301{
        public class v1{

        }
    }
    public class ID10020401{
        public class v1{

        }
    }
    public class ID10020501{
        public class v1{

        }
    }
    public class ID10020601{
        public class v1{

        }
    }
    public class ID10020701{
        public class v1{

        }
    }
    public class ID10020801{
        public class v1{

        }
    }
    public class ID10020901{
        public class v1{

        }
    }
    public class ID10021001{
        public class v1{

        }
    }
    public class ID10021101{
        public class v1{

        }
    }
    public class ID10021201{
        public class v1{

        }
    }
    public class ID10021301{
        public class v1{

        }
    }
    public class ID10021401{
        public class v1{

        }
    }
    public class ID10021501{
        public class v1{

        }
    }
    public class ID10021601{
        public class v1{

        }
    }
    public class ID10021701{
        public class v1{

        }
    }
    public class ID10021801{
        public class v1{

        }
    }
    public class ID10021901{
        public class v1{

        }
    }
    public class ID10022001{
        public class v1{

        }
    }
    public class ID10022101{
        public class v1{

        }
    }
    public class ID10022201{
        public class v1{

        }
    }
    public class ID10022301{
        public class v1{

        }
    }
    public class ID10022401{
        public class v1{

        }
    }
    public class ID10022501{
        public class v1{

        }
    }
    public class ID10022601{
        public class v1{

        }
    }
    public class ID10022701{
        public class v1{

        }
    }
    public class ID10022801{
        public class v1{

        }
    }
    public class ID10022901{
        public class v1{

        }
    }
    public class ID10023001{
        public class v1{

        }
    }
    public class ID10024001{
        public class v1{

        }
    }
    public class ID10024101{
        public class v1{

        }
    }
    public class ID10024201{
        public class v1{

        }
    }
    public class ID10024301{
        public class v1{

        }
    }
    public class ID10024401{
        public class v1{

        }
    }
    public class ID10024501{
        public class v1{

        }
    }
    public class ID10024601{
        public class v1{

        }
    }
    public class ID10024701{
        public class v1{

        }
    }
    public class ID10024801{
        public class v1{

        }
    }
    public class ID10024901{
        public class v1{

        }
    }
    public class ID10025001{
        public class v1{

        }
    }
    public class ID10025101{
        public class v1{

        }
    }
    public class ID10025201{
        public class v1{

        }
    }
    public class ID10025301{
        public class v1{

        }
    }
    public class ID10025401{
        public class v1{

        }
    }
    public static class ID20230828110904{
        public static class v1{

        }
    }

    public static class ID20230828111404{
        public static class v1{

        }
    }

    public static class ID20230828112204{
        public static class v1{

        }
    }

    public static class ID20221213094401{
        public static class v1{

        }
    }
    public static class ID20221213094501{
        public static class v1{

        }
    }
    public class ID10025501{
        public class v1{

        }
    }

    public class ID10025901{
        public class v1{

        }
    }
    public class ID20231212111202{
        public class v1{

        }
    }
    public class ID20231208134202{
        public class v1{

        }
    }
    public class ID20231208134002{
        public class v1{

        }
    }
    public class ID10025601{
        public class v1{

        }
    }
    public class ID10025701{
        public class v1{

        }
    }
    public class ID10025801{
        public class v1{

        }
    }
    public class ID10026001{
        public class v1{

        }
    }
    public class ID20221201134901{
        public class v1{

        }
    }
    public class ID10026101{
        public class v1{

        }
    }
    public class ID10026201{
        public class v1{

        }
    }
    public class ID10026301{
        public class v1{

        }
    }
    public class ID10026401{
        public class v1{

        }
    }
    public class ID10026501{
        public class v1{

        }
    }
    public class ID10026601{
        public class v1{

        }
    }
    public class ID10026701{
        public class v1{

        }
    }
    public class ID10026801{
        public class v1{

        }
    }
    public class ID10026901{
        public class v1{

        }
    }
    public class ID10027001{
        public class v1{

        }
    }
    public class ID10027101{
        public class v1{

        }
    }
    public class ID10027201{
        public class v1{

        }
    }
    public class ID10030001{
        public class v1{

        }
    }
    public class ID10030101{
        public class v1{

        }
    }
    public class ID10030201{
        public class v1{

        }
    }
    public class ID10030301{
        public class v1{

        }
    }
    public class ID10030401{
        public class v1{

        }
    }
    public class ID10030501{
        public class v1{

        }
    }
    public class ID10030601{
        public class v1{

        }
    }
    public class ID10030701{
        public class v1{

        }
    }
    public class ID10030801{
        public class v1{

        }
    }
    public class ID10030901{
        public class v1{

        }
    }
    public static class ID20221208103601{
        public static class v1{

        }
    }
    public static class ID2024060715002601{
        public static class v1{

        }
    }
}
