/*
 * Builds three fixed JSON configuration strings used when setting up a company: the app ordering,
 * per-app role settings, and per-size feature presets. Each static method follows the same path:
 * it creates the root content object, attaches empty lists and nested objects, fills them with
 * hard-coded entries, and serializes the root with fastjson using GroupsHelper.EmptyValueFilter.
 * The methods share no state, so they can be called in any order and each call builds a new tree.
 * The type codes such as "1-normal", "2-sales" or "3-it" link the outputs: the company preset
 * items carry them, and the app ordering lists them.
 */
package com.jalvenix.base;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.AppOrderConfigContent;
import com.jalvenix.content.CompanyInitConfigContent;
import com.jalvenix.content.InitTableAppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 各种初始化的Json配置
 */
public class InitConfigJson {

    /**
     * 拼接应用排序的配置
     */
    public static String buildAppOrderConfigJson(){
        // The root holds one data object, which is attached before it is filled. This works
        // because setData stores the reference, so entries added to content later still appear in
        // the serialized output.
        AppOrderConfigContent appOrderConfigContent = new AppOrderConfigContent();
        AppOrderConfigContent.AppOrderAndTypeContent content = new AppOrderConfigContent.AppOrderAndTypeContent();
        appOrderConfigContent.setData(content);
        //初始化分类列表
        ArrayList<String> companyTypeList = new ArrayList<>();
        // These are the codes of the first-tier and second-tier company kinds. The list is kept in
        // order of the text after the dash: build, com, it, normal, nosales, o2o, other, other,
        // sales, sales. It includes each "1-" and "2-" type that buildCompanyInitConfigJson
        // assigns, plus "2-other".
        companyTypeList.add("2-build");
        companyTypeList.add("2-com");
        companyTypeList.add("1-it");
        companyTypeList.add("1-normal");
        companyTypeList.add("2-nosales");
        companyTypeList.add("2-o2o");
        companyTypeList.add("1-other");
        companyTypeList.add("2-other");
        companyTypeList.add("1-sales");
        companyTypeList.add("2-sales");

        // These are the five department codes used by the over-200 tier in
        // buildCompanyInitConfigJson, in the same order by suffix.
        ArrayList<String> functionTypeList = new ArrayList<>();
        functionTypeList.add("3-build");
        functionTypeList.add("3-hr");
        functionTypeList.add("3-it");
        functionTypeList.add("3-outsales");
        functionTypeList.add("3-sales");
        content.setCompany_type_list(companyTypeList);
        content.setFunction_type_list(functionTypeList);
        // type_list pairs a company type with its ordered app entries. Only one entry is added
        // here.
        ArrayList<AppOrderConfigContent.AppOrderTypeContent> typeList = new ArrayList<>();
        content.setType_list(typeList);
        AppOrderConfigContent.AppOrderTypeContent defaultConfig = new AppOrderConfigContent.AppOrderTypeContent();
        typeList.add(defaultConfig);
        // This ordering is attached only to the "1-normal" type. The other codes in the lists
        // above get no type_list entry in this method.
        defaultConfig.setType("1-normal");
        defaultConfig.setData_list(new ArrayList<>());
        // Each plain app entry is built with false as its second argument. The list order (任务, 项目,
        // 文件 and so on) is the order written into the JSON.
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("任务",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("项目",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("文件",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("消息",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("同事",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("搜索",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("考勤",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("日历",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("公告",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("申请",false));
        defaultConfig.getData_list().add(new AppOrderConfigContent.AppOrderConfigItem("设置",false));
        // The help entry is the only one built with true, and it is the only one given nested
        // apps. It is a group that holds its own app_list instead of standing for a single app.
        AppOrderConfigContent.AppOrderConfigItem moreConfig = new AppOrderConfigContent.AppOrderConfigItem("帮助",true);
        // No list is set on moreConfig before this call, so the code relies on the constructor
        // having already created the app_list. Without one, this line would throw a
        // NullPointerException.
        moreConfig.getApp_list().add(new AppOrderConfigContent.AppOrderConfigItem("新手教程",false));
        moreConfig.getApp_list().add(new AppOrderConfigContent.AppOrderConfigItem("星云协同客服",false));
        // Appended after the eleven plain entries, so the help group comes twelfth, last in the
        // ordering.
        defaultConfig.getData_list().add(moreConfig);
        // The filter is passed to fastjson as a serialize filter, so whatever it does to values
        // applies to the whole tree, including fields this method never set.
        return JSON.toJSONString(appOrderConfigContent, new GroupsHelper.EmptyValueFilter());
    }

    /**
     * 应用的初始化配置
     */
    public static String buildInitTableAppConfigJson(){
        // Builds one wrapper per app. Each wrapper has a name and a list of role items, and each
        // item has a display name, a hint and a type code. Across the five apps, type "1" always
        // marks the first item, the target group or department, while "2" and "3" mark the second
        // role.
        InitTableAppConfig content = new InitTableAppConfig();
        ArrayList<InitTableAppConfig.InitTableAppWrapper> data = new ArrayList<InitTableAppConfig.InitTableAppWrapper>();
        content.setData(data);
        //工人签到的配置
        InitTableAppConfig.InitTableAppWrapper wrapper = new InitTableAppConfig.InitTableAppWrapper();
        data.add(wrapper);
        wrapper.setName("工人签到");
        wrapper.setConfig_list(new ArrayList<InitTableAppConfig.InitTableAppConfigItem>());
        // configItem is reassigned to a new instance before each entry. If an instance were
        // reused, the same object would be added twice and the later setters would overwrite the
        // earlier item.
        InitTableAppConfig.InitTableAppConfigItem configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("请设置您的工程部（包含工人部门），工人可以使用签到和签退功能");
        configItem.setName("工程团队");
        configItem.setType("1");
        wrapper.getConfig_list().add(configItem);
        configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("请设置工人工时管理员，工时管理员可以查看工人的出勤情况和签到记录");
        configItem.setName("工时管理员");
        configItem.setType("2");
        wrapper.getConfig_list().add(configItem);
        // A new wrapper is created for each app, for the same reason as the items: reusing one
        // would merge two apps into a single entry.
        wrapper = new InitTableAppConfig.InitTableAppWrapper();
        data.add(wrapper);
        wrapper.setName("耗材管理");
        wrapper.setConfig_list(new ArrayList<InitTableAppConfig.InitTableAppConfigItem>());
        configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("请设置耗材管理的发布对象，发布对象成员可以使用“耗材管理”来管理材料的消耗");
        configItem.setName("发布对象");
        configItem.setType("1");
        wrapper.getConfig_list().add(configItem);
        configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("请设置耗材审阅人，耗材审阅人可以查看和审批所有的材料消耗记录");
        configItem.setName("耗材审阅人");
        configItem.setType("3");
        wrapper.getConfig_list().add(configItem);
        // The work board app has a single role item, type "1".
        wrapper = new InitTableAppConfig.InitTableAppWrapper();
        data.add(wrapper);
        wrapper.setName("工作板");
        wrapper.setConfig_list(new ArrayList<InitTableAppConfig.InitTableAppConfigItem>());
        configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("设置工作板的发布对象，通常为研发部门");
        configItem.setName("发布对象");
        configItem.setType("1");
        wrapper.getConfig_list().add(configItem);
        // For Bug tracking, the handler role uses type "3", the same code as the consumables
        // reviewer.
        wrapper = new InitTableAppConfig.InitTableAppWrapper();
        data.add(wrapper);
        wrapper.setName("Bug跟踪");
        wrapper.setConfig_list(new ArrayList<InitTableAppConfig.InitTableAppConfigItem>());
        configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("设置Bug跟踪的发布对象，所有发布对象的成员都可以提交Bug");
        configItem.setName("发布对象");
        configItem.setType("1");
        wrapper.getConfig_list().add(configItem);
        configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("Bug处理人");
        configItem.setName("Bug处理人");
        configItem.setType("3");
        wrapper.getConfig_list().add(configItem);
        // The training materials app is the last of the five wrappers. Its second role uses type
        // "2", as the worker time administrator does.
        wrapper = new InitTableAppConfig.InitTableAppWrapper();
        data.add(wrapper);
        wrapper.setName("培训资料");
        wrapper.setConfig_list(new ArrayList<InitTableAppConfig.InitTableAppConfigItem>());
        configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("请设置人力资源部门，可以使用培训资料，员工考核，员工满意度调查等应用");
        configItem.setName("人力资源部");
        configItem.setType("1");
        wrapper.getConfig_list().add(configItem);
        configItem = new InitTableAppConfig.InitTableAppConfigItem();
        configItem.setHint("请设置员工考核、员工满意度调查的查看权限");
        configItem.setName("员工考核管理员");
        configItem.setType("2");
        wrapper.getConfig_list().add(configItem);
        // The same filter is used as in the other two methods, so all three outputs are shaped the
        // same way.
        return JSON.toJSONString(content, new GroupsHelper.EmptyValueFilter());
    }

    /**
     * 按公司规模拼接公司初始化的配置
     */
    public static String buildCompanyInitConfigJson(){
        // Produces four size tiers in data: 1-10, 11-50, 51-200 and over 200. Each tier has one
        // level_content holding a list of selectable items, and each item has a type code, a name,
        // a hint and an optional content list of feature lines.
        CompanyInitConfigContent content = new CompanyInitConfigContent();
        ArrayList<CompanyInitConfigContent.CompanyLevelContent> data = new ArrayList<CompanyInitConfigContent.CompanyLevelContent>();
        content.setData(data);
        // First tier. Its item codes all start with "1-" and match the "1-" codes in
        // buildAppOrderConfigJson.
        CompanyInitConfigContent.CompanyLevelContent levelContent = new CompanyInitConfigContent.CompanyLevelContent();
        data.add(levelContent);
        levelContent.setName("10人及以下");
        levelContent.setLevel("1-10");
        CompanyInitConfigContent.CompanyTypeContent typeContent = new CompanyInitConfigContent.CompanyTypeContent();
        levelContent.setLevel_content(typeContent);
        typeContent.setName("功能配置");
        // "0" is used on the first three tiers, each offering one preset per company kind. Only
        // the last tier sets "1".
        typeContent.setMutiple_select("0");
        typeContent.setItems(new ArrayList<CompanyInitConfigContent.CompanyTypeItemContent>());
        // Each item gets a new content list before lines are appended. getContent is called right
        // after setContent, so the list is never null here.
        CompanyInitConfigContent.CompanyTypeItemContent item1 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item1);
        item1.setType("1-normal");
        item1.setContent(new ArrayList<String>());
        item1.setName("多人协作");
        item1.setHint("使用星云协同作为日常办公辅助工具，主要使用的功能包括");
        item1.getContent().add("申请审批，考勤，公告等行政管理工具。");
        item1.getContent().add("任务管理，支持任务安排，跟踪任务完成情况。");
        item1.getContent().add("多种视图的项目管理。");
        item1.getContent().add("不限空间的共享云文件存储。支持跨平台，多终端查看。");

        // Second preset of the first tier, for IT development, with five feature lines.
        CompanyInitConfigContent.CompanyTypeItemContent item2 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item2);
        item2.setType("1-it");
        item2.setContent(new ArrayList<String>());
        item2.setName("敏捷IT研发");
        item2.setHint("使用星云协同作为团队协作工具来管理多人协作的项目和任务，包含");
        item2.getContent().add("分阶段的项目管理视图。");
        item2.getContent().add("不限空间的共享云文件存储。支持跨平台，多终端查看。");
        item2.getContent().add("灵活配置的Bug跟踪功能。");
        item2.getContent().add("实时了解同事工作状态的工作板。");
        item2.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");

        // Sales preset of the first tier. Its content lines are separate strings from the similar
        // lines in later tiers.
        CompanyInitConfigContent.CompanyTypeItemContent item3 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item3);
        item3.setType("1-sales");
        item3.setContent(new ArrayList<String>());
        item3.setName("小型销售团队");
        item3.setHint("使用星云协同来管理销售团队，同时提供日常办公的需求功能，包含");
        item3.getContent().add("客户关系管理，批量导入客户，客户进度跟踪。");
        item3.getContent().add("销售机会管理，实时跟进销售状态；销售团队和销售目标管理。");
        item3.getContent().add("比微信更强大的消息系统。");
        item3.getContent().add("申请审批，公告等日常管理工具。");

        // The catch-all "1-other" preset. Its three lines match three of item1's four lines, but
        // without the administration line.
        CompanyInitConfigContent.CompanyTypeItemContent item4 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item4);
        item4.setType("1-other");
        item4.setContent(new ArrayList<String>());
        item4.setName("其他");
        item4.setHint("使用星云协同作为日常办公辅助工具，主要使用的功能包括");
        item4.getContent().add("任务管理，支持任务安排，跟踪任务完成情况。");
        item4.getContent().add("多种视图的项目管理。");
        item4.getContent().add("不限空间的共享云文件存储。支持跨平台，多终端查看。");

        // Second tier. item1 to item4 now point to new objects. The first-tier objects are already
        // stored in their own list, so reassigning the variables leaves them unchanged.
        levelContent = new CompanyInitConfigContent.CompanyLevelContent();
        data.add(levelContent);
        levelContent.setName("11-50人");
        levelContent.setLevel("11-50");
        typeContent = new CompanyInitConfigContent.CompanyTypeContent();
        levelContent.setLevel_content(typeContent);
        typeContent.setName("功能配置");
        typeContent.setMutiple_select("0");
        typeContent.setItems(new ArrayList<CompanyInitConfigContent.CompanyTypeItemContent>());
        // Second-tier items use "2-" codes, which also appear in companyTypeList.
        item1 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item1);
        item1.setType("2-nosales");
        item1.setContent(new ArrayList<String>());
        item1.setName("无销售团队的中型企业");
        item1.setHint("使用星云协同替代传统OA来管理员工日常办公和流程，包含");
        item1.getContent().add("基于WIFI和GPS的电子考勤系统。");
        item1.getContent().add("支持多人协作的项目和任务管理。");
        item1.getContent().add("可跟踪状态的电子公告。");
        item1.getContent().add("比微信更强大，更适合办公环境的消息系统。");
        item1.getContent().add("整合企业邮件。");
        item1.getContent().add("强大的自建应用功能，可以实现员工考核，员工满意度调查和各种文档管理等功能。");

        item2 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item2);
        item2.setType("2-sales");
        item2.setContent(new ArrayList<String>());
        item2.setName("有销售团队的中型企业");
        item2.setHint("使用星云协同来管理销售团队，同时提供日常办公的需求功能，包含");
        item2.getContent().add("销售机会管理，实时跟进销售状态；销售团队和销售目标管理。");
        item2.getContent().add("比微信更强大的消息系统。支持多人会话，聊天消息一键转任务等适用于办公环境的聊天体验。");
        item2.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");

        item3 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item3);
        item3.setType("2-com");
        item3.setContent(new ArrayList<String>());
        item3.setName("互联网研发型企业");
        item3.setHint("适用于互联网研发型企业的办公和流程管理，包含");
        item3.getContent().add("分阶段的项目管理视图，支持拖拽，灵活安排任务，支持跨部门。");
        item3.getContent().add("不限空间的共享云文件存储。支持跨平台，多终端查看。");
        item3.getContent().add("灵活配置的Bug跟踪功能。");
        item3.getContent().add("实时了解同事工作状态的工作板。");
        item3.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");
        item3.getContent().add("比微信更强大，更适合办公环境的消息系统。");

        item4 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item4);
        item4.setType("2-build");
        item4.setContent(new ArrayList<String>());
        item4.setName("建筑、工程行业");
        item4.setHint("适用于建筑或其他工程项目管理类企业的企业办公和流程管理，包含");
        item4.getContent().add("支持项目进度视图（甘特图）的项目管理，随时安排和了解项目进度和前后置任务关联关系。");
        item4.getContent().add("基于自建应用的材料每日消耗上报与统计分析功能。");
        item4.getContent().add("基于GPS的工人出勤和工时管理。");
        item4.getContent().add("比微信更强大的消息系统。支持多人会话，聊天消息一键转任务等适用于办公环境的聊天体验。");
        item4.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");

        // item5 is declared here because the first tier has only four presets. The second tier
        // adds the "2-o2o" preset as a fifth.
        CompanyInitConfigContent.CompanyTypeItemContent item5 = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item5);
        item5.setType("2-o2o");
        item5.setContent(new ArrayList<String>());
        item5.setName("O2O 线下服务公司");
        item5.setHint("适用于O2O行业或传统行业使用星云协同管理外勤人员，包含");
        item5.getContent().add("外勤人员数据上报功能。");
        item5.getContent().add("智能整合工作记录的日报。");
        item5.getContent().add("客户关系管理，批量导入客户，客户进度跟踪，客户生日提醒等功能。");
        item5.getContent().add("销售机会管理。");
        item5.getContent().add("比微信更强大，更适用于远程协作的消息系统。");
        item5.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");

        // Third tier. It uses the same five presets as the 11-50 tier and builds its item list
        // from them instead of repeating the setters.
        levelContent = new CompanyInitConfigContent.CompanyLevelContent();
        data.add(levelContent);
        levelContent.setName("51-200人");
        levelContent.setLevel("51-200");
        typeContent = new CompanyInitConfigContent.CompanyTypeContent();
        levelContent.setLevel_content(typeContent);
        typeContent.setName("功能配置");
        typeContent.setMutiple_select("0");
        typeContent.setItems(new ArrayList<CompanyInitConfigContent.CompanyTypeItemContent>());
        // At this point item1 to item5 hold the second-tier objects. Each result of deepCopy is
        // cast back to CompanyTypeItemContent, and a different runtime type would make this cast
        // throw a ClassCastException.
        typeContent.getItems().add((CompanyInitConfigContent.CompanyTypeItemContent) item1.deepCopy());
        typeContent.getItems().add((CompanyInitConfigContent.CompanyTypeItemContent) item2.deepCopy());
        typeContent.getItems().add((CompanyInitConfigContent.CompanyTypeItemContent) item3.deepCopy());
        typeContent.getItems().add((CompanyInitConfigContent.CompanyTypeItemContent) item4.deepCopy());
        typeContent.getItems().add((CompanyInitConfigContent.CompanyTypeItemContent) item5.deepCopy());
        // The last tier switches from picking one company kind to picking departments. Its name is
        // "功能选择" instead of "功能配置".
        levelContent = new CompanyInitConfigContent.CompanyLevelContent();
        data.add(levelContent);
        levelContent.setName("200人以上");
        levelContent.setLevel("201_1000");
        typeContent = new CompanyInitConfigContent.CompanyTypeContent();
        levelContent.setLevel_content(typeContent);
        typeContent.setName("功能选择");
        // "1" is set only here. It is the one tier whose items are departments rather than
        // company-wide presets.
        typeContent.setMutiple_select("1");
        typeContent.setItems(new ArrayList<CompanyInitConfigContent.CompanyTypeItemContent>());
        // These five department items get a type, name and hint but no content list. Unlike the
        // earlier tiers, setContent is never called on them, and their "3-" codes match
        // functionTypeList exactly.
        CompanyInitConfigContent.CompanyTypeItemContent item = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item);
        item.setType("3-sales");
        item.setName("销售和市场部门");
        item.setHint("使用星云协同内置的客户关系管理系统来管理客户，销售机会，销售目标。");
        item = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item);
        item.setType("3-build");
        item.setName("工程部门（建筑类）");
        item.setHint("除了星云协同内置的项目进度图，同时提供工人工时管理和项目材料消耗管理。");
        item = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item);
        item.setType("3-outsales");
        item.setName("外勤部门");
        item.setHint("使用星云协同管理外勤人员，提供外勤人员签到，数据上报功能。");
        item = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item);
        item.setType("3-it");
        item.setName("IT 研发部门");
        item.setHint("除了星云协同内置的分阶段的项目进度图，同时提供实时了解员工工作状态的工作板和Bug跟踪。");
        item = new CompanyInitConfigContent.CompanyTypeItemContent();
        typeContent.getItems().add(item);
        item.setType("3-hr");
        item.setName("人力资源");
        item.setHint("提供员工考核、员工满意度调查和培训资料管理。");
        // The serialized string covers all four tiers in the order they were added to data.
        return JSON.toJSONString(content, new GroupsHelper.EmptyValueFilter());
    }
}
