/*
 * Groups Parse field-name strings into one nested class per stored class. Every nested class
 * extends Base, so the shared built-in fields resolve through any of them; for example
 * ParseKeys.Job.OBJECT_ID is Base's "objectId". Callers pick the nested class that matches the
 * object they read or write, and pass the constant to Parse calls in place of a literal column
 * name.
 */
package com.elbevo.android.parse;

public class ParseKeys
{
    /**
     * Base is the only nested class left non-final, because all the others extend it; its four
     * keys are the fields Parse keeps on every object.
     */
    public static class Base
    {
        public static final String OBJECT_ID = "objectId";
        public static final String CREATED_AT = "createdAt";
        public static final String ACL = "ACL";
        public static final String UPDATED_AT = "updatedAt";
    }

    /**
     * Stored strings do not always follow the constant names: FIRST_NAME is "firstname" and
     * LAST_NAME is "lastname", all lower case, so a new key must copy the exact stored spelling.
     */
    public static final class User extends Base
    {
        public static final String FIRST_NAME = "firstname";
        public static final String LAST_NAME = "lastname";
        public static final String IP_ADDRESS = "ipAddress";
        public static final String BIO = "bio";
        public static final String EMAIL = "email";
        public static final String GEO = "geo";
        public static final String LOCATION = "location";
        public static final String BIRTHDAY = "birthday";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String SKILLS = "skills";
        public static final String ORIGINAL_PHOTO = "originalPhoto";
        public static final String AUTH_DATA = "authData"; //parse built in User key
        public static final String THUMBNAIL_PHOTO = "thumbnailPhoto";
        public static final String EMAIL_VERIFIED = "emailVerified"; //parse built in User key
        public static final String GENDER = "gender";
        public static final String WEIBO_TOKEN = "weiboToken";
        public static final String COUNTRY = "country";
        public static final String CITY = "city";
    }

    public final static class AppsFlyer extends Base
    {
        public static final String INSTALLATION = "appsflyerInstall";
        public static final String REFERRER_PARAMETERS = "referrerParameters";
    }

    /**
     * Declares no keys of its own, so only the four Base keys can be reached through it.
     */
    public final static class Installation extends Base
    {
    }

    /**
     * COMPANY_POSITION maps to "position" rather than "companyPosition", so searching the stored
     * data by the constant name will not find the field.
     */
    public final static class Job extends Base
    {
        public static final String USERID = "userId";
        /**
         * SKILLS and GEO hold the same strings as the User keys, so jobs and users use identical
         * column names for these fields.
         */
        public static final String SKILLS = "skills";
        public static final String GEO = "geo";
        public static final String IMAGES = "images";
        public static final String DESCRIPTION = "description";
        public static final String ASSIGN_TO = "assignTo";
        public static final String FEEDBACK_COMMENT = "feedbackComment";
        public static final String COMPLETED_DATE = "completedDate";
        public static final String DURATION = "duration";
        public static final String COVERPHOTO = "coverPhoto";
        public static final String IS_CANCELLED = "isCancelled";
        public static final String IS_COMPLETED = "isCompleted";
        public static final String IS_COMPANY_JOB = "isCompanyJob";
        public static final String TITLE = "title";
        public static final String PRICE = "price";
        public static final String CATEGORY = "category";
        public static final String IS_POSITIVE = "isPositive";
        public static final String COMPANY_NAME = "companyName";
        public static final String COMPANY_POSITION = "position";
        public static final String COMPANY_LOGO = "companyLogo";
        public static final String CURRENCY ="currency";
        public static final String HAS_PUSH ="hasPush";
        public static final String HAS_RATE ="hasRate";
        public static final String IS_FLAGGED ="isFlagged";

    }

    /**
     * The two hidden flags are separate keys, so a chat can be hidden for its owner and still show
     * for its applicant, or the other way round.
     */
    public final static class Chat extends Base
    {
        public static final String IS_HIDDEN_FOR_OWNER = "isHiddenForOwner";
        public static final String IS_HIDDEN_FOR_APPLICANT = "isHiddenForApplicant";
        public static final String LAST_MESSAGE = "lastMessage";
        public static final String LAST_MESSAGE_SENDER = "lastMessageSender";
        public static final String APPLICANT_ID = "applicantId";
        public static final String OWNER_ID = "ownerId";
        public static final String JOB_ID = "jobId";
        public static final String IS_INVALID_JOB = "isInvalidJob";
    }

    public final static class Faq extends Base
    {
        public static final String ANSWER = "answer";
        public static final String QUESTION = "question";
        /**
         * SORT_ORDER names the field used to order questions, kept apart from createdAt.
         */
        public static final String SORT_ORDER = "sortOrder";
    }

    public final static class Message extends Base
    {
        /// UserId
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String MESSAGE = "message";
        public static final String CHAT_ID = "chatId";
    }

    public final static class StartPage extends Base
    {
        public static final String LANGUAGE = "language";
        public static final String IMAGE = "image";
    }

    public final static class Report extends Base
    {
        /**
         * Report and Rating each define USER as "user"; the separate nested classes keep the same
         * string under different names without clashing.
         */
        public static final String USER = "user";
        public static final String JOB = "job";
    }

    public final static class Rating extends Base
    {
        public static final String USER = "user";
        public static final String POSITIVES = "positives";
        public static final String NEGATIVES = "negatives";
        /**
         * The counts are separate keys from POSITIVES and NEGATIVES, so each is written and read
         * as its own field.
         */
        public static final String POSITIVE_COUNT = "positiveCount";
        public static final String NEGATIVE_COUNT = "negativeCount";
        public static final String FEEDBACK_COUNT = "feedbackCount";
    }
}
