// The generic column macro's editor: the columns it may show and each one's formats. The host's
// column data transformer puts them, as JSON, in place of the marker below.
var ForumsGenericColumnData = 'com.adaptavist.forums:column.data';
