// Renders the tree that ../toc sends (nodes of id, text, icon, a_attr.href, state.selected, children).
function renderNodes(nodes, list) {
	nodes.forEach(function (node) {
		var item = document.createElement("li");
		var link = document.createElement("a");
		link.id = "node-" + node.id;
		link.href = node.a_attr.href;
		link.target = "ContentFrame";
		if (typeof node.icon === "string") {
			var icon = document.createElement("img");
			icon.src = node.icon;
			link.appendChild(icon);
		}
		// the text is HTML already escaped by the server
		link.insertAdjacentHTML("beforeend", node.text);
		if (node.state && node.state.selected) {
			link.className = "selected";
		}
		item.appendChild(link);
		if (node.children) {
			var children = document.createElement("ul");
			renderNodes(node.children, children);
			item.appendChild(children);
		}
		list.appendChild(item);
	});
}

// Called by each topic page, as parent.TocFrame.syncTopic(id), to mark its node.
function syncTopic(id) {
	var selected = document.querySelector("a.selected");
	if (selected) {
		selected.className = "";
	}
	var link = document.getElementById("node-" + id);
	if (link) {
		link.className = "selected";
		link.scrollIntoView({ block: "nearest" });
	}
}

var topic = new URLSearchParams(location.search).get("topic");
fetch("../toc" + (topic ? "?topic=" + encodeURIComponent(topic) : ""))
	.then(function (response) { return response.json(); })
	.then(function (nodes) { renderNodes(nodes, document.getElementById("tree")); });
