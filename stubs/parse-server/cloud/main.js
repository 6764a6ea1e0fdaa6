// Stand-in for the app's Parse cloud code: what the Android client relies on, written from its
// callers:
// - functions selectApplicant / dismissApplicant (app/chat/SelectDismissActivity) and
//   ratingUser (app/home/RateUserActivity);
// - save hooks on Chats and Messages that keep the keys the chat screens read up to date, and on
//   Jobs that gives new jobs the keys the job lists query.
// No push is sent (no push adapter is configured).
const MASTER = { useMasterKey: true };

function requireUser(req) {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Login required.');
  return req.user;
}

// Loads the chat and its job (Chats.jobId is a Jobs objectId String).
async function loadChat(req) {
  const user = requireUser(req);
  const { chatId } = req.params;
  if (!chatId) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'chatId is required.');
  const chat = await new Parse.Query('Chats').get(chatId, MASTER);
  const job = await new Parse.Query('Jobs').get(chat.get('jobId'), MASTER);
  return { user, chat, job };
}

// Saves the message in the chat as the caller, with the keys MessagingActivity.doPost uses.
async function postMessage(req, user, chat) {
  const text = req.params.message;
  if (!text || !String(text).trim()) return;
  const message = new Parse.Object('Messages');
  message.set('from', user.id);
  message.set('message', String(text));
  message.set('chatId', chat);
  message.set('to', chat.get('applicantId'));
  await message.save(null, { sessionToken: user.getSessionToken() });
}

Parse.Cloud.define('selectApplicant', async req => {
  const { user, chat, job } = await loadChat(req);
  job.set('assignTo', Parse.User.createWithoutData(chat.get('applicantId')));
  await job.save(null, MASTER);
  await postMessage(req, user, chat);
  return true;
});

Parse.Cloud.define('dismissApplicant', async req => {
  const { user, chat, job } = await loadChat(req);
  const assignTo = job.get('assignTo');
  // Only this chat's applicant is unassigned; another assignee stays.
  if (assignTo && assignTo.id === chat.get('applicantId')) {
    job.unset('assignTo');
    await job.save(null, MASTER);
  }
  await postMessage(req, user, chat);
  return true;
});

// The job's poster rates its assignee: the job gets hasRate/isPositive/feedbackComment and the
// assignee's Rating row (user pointer, positiveCount, negativeCount, feedbackCount) counts it.
Parse.Cloud.define('ratingUser', async req => {
  const user = requireUser(req);
  const { jobId, feedbackComment, isPositive } = req.params;
  if (!jobId) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'jobId is required.');
  const job = await new Parse.Query('Jobs').get(jobId, MASTER);
  if (job.get('userId') !== user.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Only the job owner can rate.');
  }
  const assignTo = job.get('assignTo');
  if (!assignTo) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'The job has no assigned user.');

  job.set('hasRate', true);
  job.set('isPositive', isPositive);
  job.set('feedbackComment', feedbackComment == null ? '' : String(feedbackComment));
  await job.save(null, MASTER);

  const assignee = Parse.User.createWithoutData(assignTo.id);
  let rating = await new Parse.Query('Rating').equalTo('user', assignee).first(MASTER);
  if (!rating) {
    rating = new Parse.Object('Rating');
    rating.set('user', assignee);
    rating.set('positiveCount', 0);
    rating.set('negativeCount', 0);
    rating.set('feedbackCount', 0);
    await rating.save(null, MASTER);
  }
  rating.increment(isPositive ? 'positiveCount' : 'negativeCount');
  rating.increment('feedbackCount');
  await rating.save(null, MASTER);
  return true;
});

// ChatFragment queries isHiddenForOwner/isHiddenForApplicant == false, which a missing key does
// not match.
Parse.Cloud.beforeSave('Chats', req => {
  if (req.original) return;
  for (const key of ['isHiddenForOwner', 'isHiddenForApplicant', 'hasNewMessage']) {
    if (req.object.get(key) === undefined) req.object.set(key, false);
  }
});

// The job lists query whereNotEqualTo(key, true) on these keys. On PostgreSQL a query on a key
// that no Jobs row has ever had finds nothing (PostFragment never writes isCancelled), so new
// jobs get them.
Parse.Cloud.beforeSave('Jobs', req => {
  if (req.original) return;
  for (const key of ['isCancelled', 'isFlagged', 'isCompleted']) {
    if (req.object.get(key) === undefined) req.object.set(key, false);
  }
});

// Set before the save, so the updatedAt the sender keeps as its polling mark stays the last one.
Parse.Cloud.beforeSave('Messages', req => {
  if (!req.original) req.object.set('hasNewMessage', true);
});

Parse.Cloud.afterSave('Messages', async req => {
  if (req.original) return;
  const chatPointer = req.object.get('chatId');
  if (!chatPointer) return;
  const chat = Parse.Object.extend('Chats').createWithoutData(chatPointer.id);
  chat.set('lastMessage', req.object.get('message'));
  chat.set('lastMessageSender', req.object.get('from'));
  chat.set('hasNewMessage', true);
  chat.set('isHiddenForOwner', false);
  chat.set('isHiddenForApplicant', false);
  await chat.save(null, MASTER);
});
